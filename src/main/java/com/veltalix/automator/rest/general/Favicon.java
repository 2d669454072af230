/*
 * Serves the favicon for exactly the /favicon.ico path. It looks for the icon in order in a
 * classpath resource, then in a file under the server's working directory, then in a built-in
 * default icon. The bytes found are written with a PNG content type and the HSTS header. A 404 is
 * sent when the path is deeper, when no icon is found, or when reading fails.
 */
package com.veltalix.automator.rest.general;

import com.google.common.net.MediaType;
import com.google.inject.Inject;
import com.veltalix.automator.rest.AutomatorEndpoint;
import com.veltalix.automator.rest.EndpointContext;
import com.veltalix.automator.util.ByteUtil;
import com.veltalix.automator.util.filter.RateLimitRest;
import com.veltalix.automator.util.image.DefaultIcon;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jvnet.hk2.annotations.Service;

@Service
@RateLimitRest(tag = "favicon", amount = 4, durationInMinutes = 1, maxTokens = 4)
@Path("/favicon.ico/*")
@Priority(5000)
@Produces("image/png")
public class Favicon extends AutomatorEndpoint {
	private static final Logger logger = LogManager.getLogger(Favicon.class);
	private static final String FAVICON_PATH = "static/favicon.ico";

	@Inject
	public Favicon() {
		super("/favicon.ico");
	}

	@Override
	@GET
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// "/favicon.ico" splits into ["", "favicon.ico"], which has length 2 and is served.
		// "/favicon.ico/x" has length 3 and gets a 404.
		if (request.getRequestURI().split("/").length > 2) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (!filter(request, response)) {
			process(request, response, new EndpointContext());
		}
	}

	@Override
	public void process(final HttpServletRequest request, final HttpServletResponse response, final EndpointContext context) throws IOException {
		byte[] favicon = null;
		try {
			// The system class loader returns null when the resource is absent. try-with-resources
			// closes the stream when one is found.
			try (InputStream is = ClassLoader.getSystemResourceAsStream(FAVICON_PATH)) {
				if (is != null) {
					favicon = ByteUtil.toByteArray(is);
				}
			}
			catch(Exception ex) {
				logger.debug("Favicon not found in jar file at {}", FAVICON_PATH);
			}
			// The fallback path is the working directory joined with static/favicon.ico, the same
			// relative path used for the classpath lookup.
			if( favicon == null) {
				try {
					favicon = Files.readAllBytes(Paths.get(AutomatorServer.serverInstance.getWorkingDirectory(), FAVICON_PATH));
				}
				catch(Exception ex) {
					logger.debug("Favicon not found at {}", FAVICON_PATH);
				}
			}
			if (favicon == null) {
				favicon = DefaultIcon.getDefaultIcon();
			}
			if (favicon == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			response.setStatus(HttpServletResponse.SC_OK);
			response.setHeader(HSTS_HEADER, HSTS_HEADER_VALUE);
			// The content type is always PNG, whichever source supplied the bytes.
			response.setContentType(MediaType.PNG.toString());
			response.setContentLength(favicon.length);
			try (OutputStream os = response.getOutputStream()) {
				os.write(favicon, 0, favicon.length);
			}
			catch(Exception ex) {
				logger.warn("Error writing favicon.ico: {}", ex.getMessage());
			}
		}
		catch(Exception ex) {
			logger.warn("Error reading or creating favicon.ico: {}", ex.getMessage());
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
