/*
 * Builds an HTML error report from a user's form and mails it to the accounts in the error report
 * config. The recaptcha and the required subject and description are checked first. Then the
 * description, sender name, contact email, logged-in user and configured session values are
 * appended in that order.
 */
package com.alsalor.base.error;

import com.alsalor.base.mailing.BaseMailing;
import com.alsalor.core.GenericCont;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.config.SistemConfig;
import com.alsalor.core.session.SessionManager;
import com.alsalor.mailing.Mail;

import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

@Stateless
@LocalBean
public class ErrorReportCont extends GenericCont {

	public void reportError(ErrorReportTran tran) throws Exception {
		validateRecaptcha();
		emptyExc(tran.getSubject(), "Debe ingresar el asunto.");
		emptyExc(tran.getDescription(), "Debe ingresar una descripcion del problema.");

		SistemConfig sc = ServerConfigCont.readOrSave("sistem", SistemConfig.class, SistemConfig.DEFAULT);

		ErrorReportConfig errorReportConfig = ServerConfigCont.readEx(ErrorReportConfig.FILENAME,
				ErrorReportConfig.class);

		// User-supplied text is HTML-escaped before it is placed in the mail body.
		String content = StringEscapeUtils.escapeHtml4(tran.getDescription());

		if (tran.getName() != null && !tran.getName().trim().isEmpty()) {
			content += "<br> Este reporte ha sido enviado por " + StringEscapeUtils.escapeHtml4(tran.getName());
		}

		if (tran.getAccount() != null && !tran.getAccount().trim().isEmpty()) {
			content += "<br> Email del usuario " + StringEscapeUtils.escapeHtml4(tran.getAccount());
		} else {
			content += "<br> El usuario no dejo email de contacto";
		}

		if (SessionManager.getUser() != null) {
			content += "<br> El usuario habia iniciado sesion como "
					+ StringEscapeUtils.escapeHtml4(SessionManager.getUser().getName());
		}

		// Each configured session message adds its text only when its property exists in the
		// current session.
		if (!isEmpty(errorReportConfig.getMessages())) {
			Set<ErrorReportSessionMessage> messages = errorReportConfig.getMessages();
			for (ErrorReportSessionMessage message : messages) {
				content += message.generateMessage();
			}
		}

		// A non-blank contact email is also set as CC, so the sender receives a copy of the
		// report.
		Mail mail = new Mail().setSubject(tran.getSubject()).addTo(errorReportConfig.getAccounts());

		if (tran.getAccount() != null && !tran.getAccount().trim().isEmpty()) {
			mail.setCc(new String[] { tran.getAccount() });
		}

		mail.setHtml(content);
		BaseMailing.send(mail);

	}
}
