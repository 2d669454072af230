/*
 * Checks that automator configurations written under the working directory come back after the
 * server is stopped, its in-memory state is dropped and setup runs again. Each test first puts
 * state on disk, either through the setup_crypto endpoint or by serializing a Configuration with
 * the master key. It then calls restart and reads the state back through ConfigurationManager. The
 * last test calls TextUtil directly with keys it cannot use.
 */
package com.veltalix.automator.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.veltalix.automator.AutomatorTestServer;
import com.veltalix.automator.TestIdentityProvider;
import com.veltalix.automator.datatype.EncryptionType;
import com.veltalix.automator.deviceapproval.Configuration;
import com.veltalix.automator.rest.general.AutomatorServer;
import com.veltalix.automator.util.TextUtil;
import com.veltalix.automator.util.crypto.ECEncryptionUtilFIPS;
import com.veltalix.proto.Automator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.PublicKey;

import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Configurations are stored encrypted under config/ and read back after a restart.
 */
public class PersistenceTest {

  @BeforeClass
  public static void startServer() throws Exception {
    // Runs once per class, so all tests share one server and working directory; each test
    // therefore uses its own automator id.
    AutomatorTestServer.start();
  }

  @Test
  public void configurationsSurviveARestart() throws Exception {
    long id = 601;
    // The first setup step alone stores a configuration for id 601 that carries TEAM_APPROVAL,
    // which is checked after the restart.
    AutomatorTestServer.callWithRawKey("/api/rest/setup_crypto", id, Automator.SetupRequest.newBuilder()
        .setAutomatorId(id).setAutomatorState(Automator.AutomatorState.NEEDS_CRYPTO_STEP_1)
        .addAutomatorSkills(ConfigurationManager.makeSkill(Automator.SkillType.TEAM_APPROVAL)).build());
    // Read before the restart so the comparison afterwards shows the master configuration was
    // loaded from disk and keeps its timestamp.
    long enabledTimestamp = ConfigurationManager.getMasterConfiguration().getEnabledTimestamp();
    // a key file written by hand ends with a newline
    Files.writeString(new File(AutomatorTestServer.getWorkingDirectory(), ConfigurationManager.MASTER_ENCRYPTION_KEY_FILE).toPath(),
        "\n", StandardOpenOption.APPEND);

    // The restart has to read the key file with its trailing newline and still decrypt everything
    // stored under that key.
    restart();
    assertEquals(enabledTimestamp, ConfigurationManager.getMasterConfiguration().getEnabledTimestamp());
    assertTrue(ConfigurationManager.getConfiguration(id).hasSkill(Automator.SkillType.TEAM_APPROVAL));
    // Besides the stored data, a status call for the same id must still be answered after the
    // restart, with the id echoed back.
    assertEquals(id, AutomatorTestServer.call("/api/rest/status", id,
        Automator.StatusRequest.newBuilder().setAutomatorId(id).build()).getAutomatorId());
  }

  @Test
  public void earlierFormatIsConverted() throws Exception {
    long id = 602;
    // An object of the earlier Configuration class is written under the same file name the loader
    // uses for current configurations, so the restart must convert it and keep the SSO entity id
    // and the IdP metadata.
    Configuration old = new Configuration(null, AutomatorTestServer.getWorkingDirectory().getPath(), true)
        .setAutomatorId(id)
        .setSsoEntityId("https://sso.example.com/earlier")
        .setIdpMetadata(new TestIdentityProvider().metadata());
    TextUtil.serializeToFile(old, new File(AutomatorTestServer.getWorkingDirectory(), "config/config-" + id + ".data"),
        EncryptionType.AES_GCM, ConfigurationManager.getMasterEncryptionKey());
    restart();
    assertEquals("https://sso.example.com/earlier", ConfigurationManager.getConfiguration(id).getSsoEntityId());
    assertEquals(TestIdentityProvider.ENTITY_ID, ConfigurationManager.getConfiguration(id).getIdpMetadata().getEntityId());
  }

  @Test
  public void aKeyOfTheWrongTypeWritesNoPlainTextAndReadsThroughTheFallback() throws Exception {
    // An EC public key is given where AES_GCM needs a secret key, so serializeToFile has to fail
    // with a RuntimeException instead of writing the text.
    PublicKey notASecretKey = ECEncryptionUtilFIPS.generateEcKeyPair().getPublic();
    File file = new File(AutomatorTestServer.getWorkingDirectory(), "config/other-key.data");
    assertThrows(RuntimeException.class,
        () -> TextUtil.serializeToFile("stored text", file, EncryptionType.AES_GCM, notASecretKey));
    // AES keys are 16, 24 or 32 bytes long, so a 7-byte key cannot decrypt anything;
    // getPersistedState must return null here rather than throw.
    assertNull(ConfigurationManager.getPersistedState("stored text".getBytes(), EncryptionType.AES_GCM,
        new SecretKeySpec(new byte[7], "AES")));
    // a file in the insecure form is read through the fallback
    TextUtil.serializeToFile("stored text", file, EncryptionType.INSECURE, null);
    // Although AES_GCM and the unusable key are requested, reading succeeds because the file holds
    // the insecure form.
    assertEquals("stored text", TextUtil.deserializeFromFile(file, EncryptionType.AES_GCM, notASecretKey));
  }

  /** Stops the server and starts it again with nothing kept in memory. */
  private static void restart() throws Exception {
    AutomatorServer.serverInstance.stop();
    // Clearing the cache forces getConfiguration to load from disk after setup instead of
    // returning the objects created before the stop.
    ConfigurationManager.clearConfigurations();
    // With the key unset, setup has to read the master key from its file again.
    ConfigurationManager.setMasterEncryptionKey(null);
    AutomatorServer.serverInstance.setup(AutomatorTestServer.getWorkingDirectory().getPath());
  }
}
