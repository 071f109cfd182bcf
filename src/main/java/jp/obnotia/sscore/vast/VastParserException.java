/*
 * Defines the one exception type for VAST loading and parsing, built by factory methods with fixed
 * messages that name the failure kind. Static methods on the outer class forward to the Companion
 * singleton, which creates each instance. Factories that take a Throwable put only its simple
 * class name in the message and keep the throwable as the cause.
 */
package jp.obnotia.sscore.vast;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class VastParserException extends Exception {

    public static final Companion Companion = new Companion(null);

    /**
     * Kotlin-style default-argument constructor: when bit 2 of mask is set the given cause is
     * replaced by null, e.g. mask 2 with any cause yields no cause; marker is ignored.
     */
    public VastParserException(String message, Throwable cause, int mask, DefaultConstructorMarker marker) {
        this(message, (mask & 2) != 0 ? null : cause);
    }

    public static final VastParserException parseError(String message) {
        return Companion.parseError(message);
    }

    public static final VastParserException parseError(Throwable cause) {
        return Companion.parseError(cause);
    }

    public VastParserException(String message, Throwable cause) {
        super(message, cause);
    }

    public static final VastParserException inlineNotFoundAfterMaxDepth() {
        return Companion.inlineNotFoundAfterMaxDepth();
    }

    public static final VastParserException invalidXmlString() {
        return Companion.invalidXmlString();
    }

    public static final VastParserException missingVASTAdTagURI() {
        return Companion.missingVASTAdTagURI();
    }

    public static final VastParserException networkError(Throwable cause) {
        return Companion.networkError(cause);
    }

    public static final VastParserException noVastFound() {
        return Companion.noVastFound();
    }

public static final class Companion {


    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
        this();
    }

    @NotNull
    public final VastParserException parseError(@NotNull Throwable cause) {
        // Builds the message from getSimpleName, not getMessage, so the cause's own text stays out
        // of it; a cause of class FooException gives "VAST parse error: FooException".
        String simpleName = cause.getClass().getSimpleName();
        return parseError(simpleName, cause);
    }

    @NotNull
    public final VastParserException parseError(@NotNull String safeErrorType, @NotNull Throwable cause) {
        return new VastParserException("VAST parse error: " + safeErrorType, cause);
    }

    @NotNull
    public final VastParserException parseError(@NotNull String message) {
        // Mask 2 leaves the cause null; unlike the Throwable overloads, the caller's text goes
        // into the message verbatim.
        return new VastParserException("VAST parse error: " + message, null, 2, null);
    }

    @NotNull
    public final VastParserException inlineNotFoundAfterMaxDepth() {
        return new VastParserException("No SSCoreInLine found in resolved VAST chain", null, 2, null);
    }

    @NotNull
    public final VastParserException missingVASTAdTagURI() {
        return new VastParserException("SSCoreWrapper is Missing VASTAdTagURI.", null, 2, null);
    }

    @NotNull
    public final VastParserException invalidXmlString() {
        return new VastParserException("Invalid XML string", null, 2, null);
    }

    @NotNull
    public final VastParserException noVastFound() {
        return new VastParserException("No VAST element found in XML", null, 2, null);
    }

    @NotNull
    public final VastParserException networkError(@NotNull Throwable cause) {
        // Same simple-name scheme as parseError(Throwable) with a "Network error: " prefix;
        // VastLoader uses it for failed requests, HTTP errors and empty bodies.
        String simpleName = cause.getClass().getSimpleName();
        return new VastParserException("Network error: " + simpleName, cause);
    }
}
}
