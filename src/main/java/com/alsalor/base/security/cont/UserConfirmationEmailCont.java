/*
 * Sends an email-address confirmation message asynchronously. It reloads the user, stores a fresh
 * unique six-character code and an expiry on it, and builds a template model with a link carrying
 * the URL-encoded address and the code. It then hands the mail to BaseMailing. The send outcome
 * arrives later in a callback that records SENDED or SENDFAILED through UserCont. A missing
 * frontend path marks the user NOTSENDED and sends nothing.
 */
package com.alsalor.base.security.cont;

import com.alsalor.base.mailing.BaseMailing;
import com.alsalor.base.mailing.EmailTemplate;
import com.alsalor.base.security.entities.User;
import com.alsalor.base.security.entities.UserEmailStatus;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.GenericCont;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.config.SistemConfig;
import com.alsalor.core.ex.Ex;
import com.alsalor.mailing.Mail;

import io.vertx.core.json.JsonObject;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Asynchronous;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

@Stateless
@LocalBean
public class UserConfirmationEmailCont extends GenericCont<User> {

    private static Logger logger = Logger.getLogger(UserConfirmationEmailCont.class.getName());

    /**
     * Runs on a container thread, so the caller returns immediately; a user without an email
     * address is skipped before any lookup.
     */
    @Asynchronous
    public void sendConfirmationEmail(User user) throws Ex {

        SistemConfig sc = ServerConfigCont.readOrSave("sistem", SistemConfig.class, SistemConfig.DEFAULT);

        if (isEmpty(user.getCorreo())) {
            return;
        }

        user = findEx(user.getId());

        if (isEmpty(sc.getFrontPath())) {
            logger.log(Level.SEVERE, "Error al enviar el mail de confirmacion, no se definio la url del frontend.");
            user.setEmailstatus(UserEmailStatus.NOTSENDED);
        } else {

            SecureRandom random = new SecureRandom();
            String confirmationCode;
            do {
                // 1000 random bits give roughly 200 base-32 digits. The first six, upper-cased,
                // form the code, and the loop draws again while an existing user already holds it.
                confirmationCode = new BigInteger(1000, random).toString(32).toUpperCase().substring(0, 6);
            } while (findByConfirmationCode(confirmationCode) != null);
            user.setConfirmationCode(confirmationCode);

            // The expiry is now plus the configured interval, added to epoch milliseconds, so the
            // interval is read as milliseconds.
            user.setConfirmationCodeExpiration(new Date(new Date().getTime() + sc.getPassRememberTimeExpiration()));

            String template;

            // A user whose address was already sent to or validated gets the "address changed"
            // wording; others get the first-time wording.
            if (UserEmailStatus.SENDED.equals(user.getEmailstatus()) || UserEmailStatus.VALIDATED.equals(user.getEmailstatus())) {
                template = "Hola, la cuenta de correo de tu cuenta ha cambiado, solo necesitamos comprobar que " + user.getCorreo() + " es tu dirección de correo electrónico. Toca el botón para confirmarla.";
            } else {
                template = "Hola, solo necesitamos comprobar que " + user.getCorreo() + " es tu dirección de correo electrónico. Toca el botón para confirmarla.";
            }

            // The user is serialized whole through Jackson, then the persona, roles and userGroups
            // entries are dropped from the model.
            JsonObject usr = JsonObject.mapFrom(user);
            usr.remove("persona");
            usr.remove("roles");
            usr.remove("userGroups");

            // The front path is concatenated directly, so it must end with a separator before
            // "emailconfirmation".
            JsonObject model = new JsonObject()
                    .put("user", usr)
                    .put("text", template)
                    .put("link", sc.getFrontPath() + "emailconfirmation?email=" + URLEncoder.encode(user.getCorreo(), StandardCharsets.UTF_8) + "&code=" + user.getConfirmationCode());

            Mail mail = new Mail()
                    .setSubject("Confirmacion de correo")
                    .setTo(new String[]{user.getCorreo()});

            Long userId = user.getId();

            // The callback runs after this method returns, so UserCont is looked up through
            // CoreGlobal and the captured userId is used.
            BaseMailing.send(mail, new EmailTemplate("emailverification.vm", model))
                    .onComplete(r -> {
                        UserCont uc = CoreGlobal.injectEJB(UserCont.class);
                        // A successful send stores SENDED. A failure stores SENDFAILED, and an
                        // error while storing that is logged rather than thrown.
                        if (r.succeeded()) {
                            uc.updateEmailStatus(userId, UserEmailStatus.SENDED);
                        } else {
                            try {
                                uc.updateEmailStatus(userId, UserEmailStatus.SENDFAILED);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "No se pudo registrar el envío fallido del mail de confirmación", e);
                            }
                        }
                    }
                    );
        }
    }

    /**
     * The generation loop treats a null result as a code no user holds.
     */
    public User findByConfirmationCode(String confirmationCode) {
        javax.persistence.Query q = em.createNamedQuery("User.find.code_confirmation");
        q.setParameter("code", confirmationCode);
        return singleResult(q);
    }

}
