package com.lanrotor.sdk.code;

/**
 * A Coder using a String for encoded data.
 */
public interface StringCoder<I, C> extends Coder<I, C, String> {

    /**
     * Redeclared with String so implementations and callers see the concrete encoded type.
     */
    public String encode(I object, C param);

    public I decode(String sequence, C param);

}
