package com.lanrotor.sdk.code;

public interface Coder<I, C, O> {

    public O encode(I object, C param);

    public I decode(O sequence, C param);

}
