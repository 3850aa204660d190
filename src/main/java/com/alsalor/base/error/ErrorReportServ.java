/*
 * Accepts error reports by POST at error/report, hands them to the inherited controller and
 * replies with a fixed Spanish confirmation built by genSms.
 */
package com.alsalor.base.error;

import com.alsalor.core.GenericServ;
import com.alsalor.core.log.NotRequestLog;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@RequestScoped
@Path("error/report")
@NotRequestLog
public class ErrorReportServ extends GenericServ<ErrorReportCont> {

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public String report(ErrorReportTran tran) throws Exception {
        // The confirmation is produced only if reportError returns without throwing.
        cont.reportError(tran);
        return genSms("El error se ha reportado correctamente.");
    }
}
