package com.alsalor.core.security;

import com.alsalor.core.extras.Op;

/**
 * Assignment and validation of a tran, kept apart from its controller.
 *
 * @param <C> the controller
 * @param <T> the tran
 */
public abstract class GenericValidation<C, T> {

    public abstract void assign(C cont, T tran, Op op) throws Exception;

    public abstract void validate(C cont, T tran, Op op) throws Exception;
}
