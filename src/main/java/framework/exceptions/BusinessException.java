/*
 * Unchecked exception for a rejected request; the ResponseStatus annotation makes Spring MVC
 * answer 400 when it escapes a handler.
 */
package framework.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * 业务异常：请求被拒绝，消息返回给调用方
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BusinessException(String message) {
        super(message);
    }
}
