package com.alsalor.core.rest;

import io.vertx.core.json.JsonObject;

import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * A Bean Validation failure (e.g. a @Size of an entity, checked when it is stored) -> 400
 * {"sms": the messages of the constraints}, instead of the server's bare error page.
 */
@Provider
public class ConstraintViolationMapper implements ExceptionMapper<ConstraintViolationException> {

    @Override
    public Response toResponse(ConstraintViolationException exception) {
        String sms = exception.getConstraintViolations() == null ? ""
                : exception.getConstraintViolations().stream().map(ConstraintViolation::getMessage)
                        .collect(Collectors.joining("<br>"));
        return Response.status(400)
                .entity(new JsonObject().put("sms", sms.isEmpty() ? exception.getMessage() : sms).encode())
                .type(MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8"))
                .build();
    }
}
