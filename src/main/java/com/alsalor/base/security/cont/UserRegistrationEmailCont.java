/*
 * Sends the welcome message for a new registration asynchronously. It generates a short random
 * code not held by any user, stores it with an expiry on the reloaded user and merges it. It then
 * mails a template with the system name, the user's name and a confirmation link. The mail result
 * arrives in a callback that records SENDFAILED or SENDED through UserCont. Without a frontend
 * path, the user is marked NOTSENDED and no mail is sent.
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
public class UserRegistrationEmailCont extends GenericCont<User> {

    private static Logger logger = Logger.getLogger(UserRegistrationEmailCont.class.getName());

    @Asynchronous
    public void sendEmail(User user) throws Ex {

        SistemConfig sc = ServerConfigCont.readOrSave("sistem", SistemConfig.class, SistemConfig.DEFAULT);

        if (isEmpty(sc.getFrontPath())) {
            logger.log(Level.SEVERE, "Error al enviar el mail de confirmacion, no se definio la url del frontend.");
            // Reloaded by id so the status is stored on the user.
            user = findEx(user.getId());
            user.setEmailstatus(UserEmailStatus.NOTSENDED);
        } else {

            SecureRandom random = new SecureRandom();
            String confirmationCode;
            do {
                // 25 random bits are written in base 32, so the code has at most five characters:
                // 0 gives "0" and the largest value gives "VVVVV". Shorter codes appear when
                // leading bits are zero, and the loop retries while any user holds the code.
                confirmationCode = new BigInteger(25, random).toString(32).toUpperCase();
            } while (findByConfirmationCode(confirmationCode) != null);

            // The user is reloaded only after a free code is found, then merged so the code and
            // expiry are saved.
            user = findEx(user.getId());
            user.setConfirmationCode(confirmationCode);
            // The expiry is now plus the configured interval in milliseconds, since it is added to
            // getTime.
            user.setConfirmationCodeExpiration(new Date(new Date().getTime() + sc.getPassRememberTimeExpiration()));
            em.merge(user);

            String template = "Solo necesitamos comprobar que " + user.getCorreo() + " es tu dirección de correo electrónico. Toca el botón para confirmarla.";

            // Only the user's name is exposed to the template, unlike the confirmation mail, which
            // passes the whole user. The front path must end with a separator before
            // "emailconfirmation".
            JsonObject model = new JsonObject()
                    .put("text", template)
                    .put("systemName", sc.getSystemName())
                    .put("link", sc.getFrontPath() + "emailconfirmation?email=" + URLEncoder.encode(user.getCorreo(), StandardCharsets.UTF_8) + "&code=" + user.getConfirmationCode())
                    .put("user", new JsonObject().put("name", user.getName()));

            Mail mail = new Mail();
            mail.setSubject("Nuevo registro");
            mail.setTo(new String[]{user.getCorreo()});

            Long userId = user.getId();

            // The callback runs after this method returns and stores the outcome through
            // updateEmailStatus with the captured userId.
            BaseMailing.send(mail, new EmailTemplate("registration.vm", model)).onComplete(r -> {
                UserCont uc = CoreGlobal.injectEJB(UserCont.class);
                // A failure stores SENDFAILED, with any error while storing it logged; success
                // stores SENDED.
                if (r.failed()) {
                    try {
                        uc.updateEmailStatus(userId, UserEmailStatus.SENDFAILED);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "No se pudo registrar el envío fallido del mail de registro", e);
                    }

                } else {
                    uc.updateEmailStatus(userId, UserEmailStatus.SENDED);
                }
            }
            );
        }
    }

    /**
     * A null result means no user holds the code, which lets the generation loop accept it.
     */
    public User findByConfirmationCode(String confirmationCode) {
        javax.persistence.Query q = em.createNamedQuery("User.find.code_confirmation");
        q.setParameter("code", confirmationCode);
        return singleResult(q);
    }

}
