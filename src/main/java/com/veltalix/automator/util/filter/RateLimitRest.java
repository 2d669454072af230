package com.veltalix.automator.util.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// this annotation can be put on types or methods
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RateLimitRest {
    /**
     *   The bucket used for this tag.  Useful if more than one api
     *   should be rate limited by the same bucket.
     *   @return the name of the bucket to limit
     */
    String tag() default "generic";

    /**
     * The number of tokens to provide in each duration (durationInMinutes). The procedure
     * typically consumes one token per request.
     * @return number of tokens granted per interval
     */
    int amount() default 100;

    /**
     * the length of the duration (in minutes).  At the end of this duration, the bucket is filled
     * with amount tokens.
     * @return the number of minutes that amount can be accumulated
     */
    long durationInMinutes() default 1;

    /**
     * the maximum number of tokens in the bucket.
     * @return the maximum token accumulation
     */
    int maxTokens() default 200;
}
