/*
 * Maps a McException thrown during a controller call to a McR failure body that carries the
 * exception message.
 */
package com.syvono.server.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 业务异常 ==> 失败返回
 */
@RestControllerAdvice
public class McExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(McExceptionHandler.class);

    @ExceptionHandler(McException.class)
    McR handle(McException e) {
        // Only the message is logged, without a stack trace.
        log.warn(e.getMessage());
        // No @ResponseStatus is set, so clients tell failure by the success flag in the body.
        return McR.fail(e.getMessage());
    }
}
