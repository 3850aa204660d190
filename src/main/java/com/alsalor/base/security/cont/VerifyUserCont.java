/*
 * Records an account verification decision for a user. It loads the user, refuses to repeat the
 * status the user already has, persists a new verification record and copies the status onto the
 * user. When the user has a non-blank address it then emails them. The persist and merge both go
 * through the entity manager em inside this stateless bean's business method.
 */
package com.alsalor.base.security.cont;

import com.alsalor.base.mailing.BaseMailing;
import com.alsalor.base.mailing.EmailTemplate;
import com.alsalor.base.security.entities.User;
import com.alsalor.base.security.entities.VerifyEntity;
import com.alsalor.base.security.tran.VerifyTran;
import com.alsalor.core.GenericCont;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.mailing.Mail;
import com.alsalor.methodname.MethodName;

import io.vertx.core.json.JsonObject;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

@Stateless
@LocalBean
public class VerifyUserCont extends GenericCont<VerifyEntity> {

    @EJB
    UserCont userCont;

    @MethodName(name = "USER_VERIFY")
    public VerifyEntity verify(VerifyTran tran) throws Exception {
        tran.setUser(userCont.findEx(tran.getUserId()));
        // A null current status never matches, so a first verification always goes ahead; setting
        // APPROVED on an already APPROVED user throws Ex, while switching from APPROVED to
        // REJECTED is allowed.
        if (tran.getUser().getVerify() != null && tran.getUser().getVerify().equals(tran.getVerify())) {
            throw new Ex(String.format("La cuenta de '%s' ya se encuentra '%s'", tran.getUser().getName(), tran.getVerify().toString()));
        }
        VerifyEntity verifyEntity = tran.build(Op.CREATE);
        em.persist(verifyEntity);
        User user = tran.getUser();
        user.setVerify(tran.getVerify());
        em.merge(user);
        // A blank or whitespace-only address skips the mail; the template model carries user.name
        // and user.verify, where verify is the enum value.
        if (user.getCorreo() != null && !user.getCorreo().trim().isEmpty()) {
            JsonObject model = new JsonObject()
                    .put("user", new JsonObject().put("name", user.getName())
                            .put("verify", user.getVerify()));
            Mail mail = new Mail()
                    .setSubject("Verificación de cuenta").setTo(new String[]{user.getCorreo()});
            BaseMailing.send(mail, new EmailTemplate("verify.vm", model));
        }
        return verifyEntity;
    }

}
