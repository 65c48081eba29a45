package com.lanrotor.sdk.code;

/**
 * A Coder using a byte array for encoded data.
 */
public interface ByteArrayCoder<I, C> extends Coder<I, C, byte[]> {

    /**
     * Redeclared with byte[] so implementations and callers see the concrete encoded type.
     */
    public byte[] encode(I object, C param);

    public I decode(byte[] sequence, C param);

}
