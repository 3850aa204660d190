/*
 * Runs after an error has been stored and emails it out. It loads the request log of the error and
 * all notification accounts, rewrites text fields for an HTML template, and sends one message to
 * every account that qualifies. Accounts filter by host and by a set of regular expressions, where
 * a match on the error text leaves that account out. Then, if the current session user has an
 * email address, a short notice goes to that user. Exceptions thrown while building or sending
 * either mail are logged and not rethrown.
 */
package com.alsalor.base.logs.cont;

import com.alsalor.base.logs.entities.ErrorNotificationAccount;
import com.alsalor.base.logs.entities.ErrorNotificationCase;
import com.alsalor.base.mailing.BaseMailing;
import com.alsalor.base.mailing.EmailTemplate;
import com.alsalor.base.security.entities.User;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.config.SistemConfig;
import com.alsalor.core.log.AfterStoreError;
import com.alsalor.core.log.ErrorJavaLog;
import com.alsalor.core.log.RequestLog;
import com.alsalor.core.log.RequestLogCont;
import com.alsalor.core.session.SessionData;
import com.alsalor.core.session.SessionManager;
import com.alsalor.mailing.Mail;

import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

/**
 * Se ejecuta luego de cada error.
 */
public class NotificationAfterStoreError implements AfterStoreError {

    private static Logger logger = LoggerFactory.getLogger(NotificationAfterStoreError.class.getName());
    @Context
    HttpServletRequest sr;

    @Override
    public void after(ErrorJavaLog error, String host, SessionData sessionData) {
        ErrorNotificationAccountCont accountCont = CoreGlobal.injectEJB(ErrorNotificationAccountCont.class);

        RequestLogCont requestLogCont = CoreGlobal.injectEJB(RequestLogCont.class);
        RequestLog requestLog = requestLogCont.find(error.getRequestLogId());
        List<ErrorNotificationAccount> accounts = accountCont.findAll();
        // With no accounts configured nothing is sent at all, not even the notice to the user,
        // since that step sits inside this block.
        if (!accounts.isEmpty()) {
            // The regex \n matches each newline, so "a\nb" becomes "a<br>b". The case patterns
            // later run against this converted text.
            error.setSms(error.getSms().replaceAll("\\n", "<br>"));
            error.setResumen(error.getResumen().replaceAll("\\n", "<br>"));
            // Each stored JSON string is reindented for the mail, and a null value becomes an
            // empty string.
            requestLog.setJsonParams(toPrettyFormat(requestLog.getJsonParams()));
            requestLog.setHeadersParams(toPrettyFormat(requestLog.getHeadersParams()));
            requestLog.setPatchParams(toPrettyFormat(requestLog.getPatchParams()));
            requestLog.setQueryParams(toPrettyFormat(requestLog.getQueryParams()));
            try {

                String systemName = ServerConfigCont.read("sistem", com.alsalor.core.config.SistemConfig.class).getSystemName();
                // Without sessionData or user (an anonymous request) the name is null.
                JsonObject model = new JsonObject()
                        .put("error", error)
                        .put("log", JsonObject.mapFrom(requestLog))
                        .put("ip", CoreGlobal.vars.SERVER_IP)
                        .put("servername", CoreGlobal.vars.SERVER_DOMAIN)
                        .put("session", new JsonObject()
                                .put("user", new JsonObject()
                                        .put("name", sessionData == null || sessionData.getUser() == null ? null : sessionData.getUser().getName())
                                )
                        );
                // One Mail collects every qualifying recipient, so the error is sent once to all
                // of them.
                Mail mail = new Mail().setSubject(String.format("Notificación de errores de %s", systemName));

                for (ErrorNotificationAccount account : accounts) {
                    // An account with onLocalRequest set always qualifies. Others qualify only
                    // when host contains neither localhost nor the IPv6 loopback form, so errors
                    // from local requests reach only the first kind.
                    if ((!account.isOnLocalRequest() && !host.contains("localhost") && !host.contains("0:0:0:0:0:0:0:1")) || account.isOnLocalRequest()) {

                        Set<ErrorNotificationCase> cases = account.getCases();
                        // An account with no cases receives every error. Otherwise it receives the
                        // error only when none of its patterns matches; for example, a case
                        // .*Timeout.* silences an error whose text is Read Timeout.
                        if (cases.isEmpty()) {
                            mail.addTo(account.getAccount());
                        } else if (!match(error.getSms(), cases)) {
                            mail.addTo(account.getAccount());
                        }
                    }
                }
                // Skipping the send when every account was filtered out avoids a mail with no
                // recipients.
                if (!mail.getTo().isEmpty()) {
                    // The returned Future is not awaited, so failures during rendering or delivery
                    // arrive there rather than at the catch below.
                    BaseMailing.send(mail, new EmailTemplate("error.vm", model));
                }

            } catch (Exception e) {
                logger.error(e.getMessage(), e.getCause());
            }
            // The user comes from SessionManager, not from the sessionData argument, and a null or
            // blank address skips this notice.
            User user = SessionManager.getUser();
            if (user != null && user.getCorreo() != null && !user.getCorreo().trim().isEmpty()) {
                try {
                    String systemName = ServerConfigCont.read("sistem", SistemConfig.class).getSystemName();
                    JsonObject model = new JsonObject().put("systemName", systemName).put("content", "Durante tu interacción con el sistema " + systemName + " se produjo un error.<br> Hemos reportado al equipo técnico para que lo revisen.");
                    Mail mail = new Mail().setSubject(systemName + " reporte de errores");
                    mail.addTo(user.getCorreo().trim());
                    BaseMailing.send(mail, new EmailTemplate("default.vm", model));
                } catch (Exception e) {
                    logger.error(e.getMessage(), e.getCause());
                }
            }
        }

    }

    /**
     * Pattern.matches needs the whole message to match, not a substring. The first matching case
     * returns true, and an empty set returns false.
     */
    public static boolean match(String sms, Set<ErrorNotificationCase> cases) {
        for (ErrorNotificationCase aCase : cases) {
            if (Pattern.matches(aCase.getRegexp(), sms)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null returns an empty string. Otherwise the text is parsed as a JSON object and encoded with
     * indentation, so {"a":1} spreads over three lines.
     */
    public static String toPrettyFormat(String jsonString) {
        if (jsonString == null) {
            return "";
        }
        return new JsonObject(jsonString).encodePrettily();
    }

}
