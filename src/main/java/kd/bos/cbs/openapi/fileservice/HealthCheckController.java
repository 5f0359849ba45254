/*
 * Exposes a GET health probe for the attachment file service. It asks the service for its HTTP URL
 * prefix and reports UP if that returns, or DOWN with the reason if it throws KDException. Any
 * other exception becomes a fail result with HC-10001, so a DOWN status still comes back as a
 * successful call.
 */
package kd.bos.cbs.openapi.fileservice;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "bos", desc="FileService health check interface")
@ApiMapping("fileservice")
public class HealthCheckController implements Serializable {
	
	private static final Log log = LogFactory.getLog(HealthCheckController.class);
	private static final String ERROR_CODE_UNKNOWN = "HC-10001";
	private static final String STATUS_UP = "UP";
	private static final String STATUS_DOWN = "DOWN";

    @ApiErrorCodes({
            @ApiErrorCode(code = ERROR_CODE_UNKNOWN, desc = "An unknown exception occurred while executing the health check")
    })
	@ApiGetMapping(value = "health", desc = "Probe the availability of the file service")
	public CustomApiResult<Map<String, Object>> health() {
        try {
            // The returned prefix is discarded; the call only checks whether the service answers
            // without throwing.
            FileServiceFactory.getAttachmentFileService().getHttpUrlPrefix() ;
            return CustomApiResult.success(buildResult(STATUS_UP, null));
        } catch (KDException e) {
            log.info("File service is unavailable, error: " + e.getMessage(), e);
            return CustomApiResult.success(buildResult(STATUS_DOWN, e.getMessage()));
        } catch (Exception e) {
            log.warn("Unexpected exception when checking file service health, error: " + e.getMessage(), e);
            return CustomApiResult.fail(ERROR_CODE_UNKNOWN, e.getMessage());
        }
    }

    private Map<String, Object> buildResult(String status, String reason) {
        // LinkedHashMap keeps keys in insertion order, so the JSON shows status, then timestamp,
        // then reason.
        Map<String, Object> result =  new LinkedHashMap<>();
        result.put("status", status);
        result.put("timestamp", System.currentTimeMillis());
        // reason is left out for UP, and also for DOWN when the exception has no message.
        if (reason != null) {
            result.put("reason", reason);
        }
        return result;
    }
}
