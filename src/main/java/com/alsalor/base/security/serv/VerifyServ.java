/*
 * Accepts a JSON VerifyTran by POST at security/user/verify and hands it to VerifyUserCont.verify.
 * The reply, built with genSms, names the account of the returned entity's user.
 */
package com.alsalor.base.security.serv;

import com.alsalor.base.security.cont.VerifyUserCont;
import com.alsalor.base.security.entities.VerifyEntity;
import com.alsalor.base.security.tran.VerifyTran;
import com.alsalor.core.GenericServ;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@RequestScoped
@Path("security/user/verify")
public class VerifyServ extends GenericServ<VerifyUserCont> {

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public String verify(VerifyTran tran) throws Exception {
        // The returned VerifyEntity has to carry its User, because the message reads
        // verify.getUser().getName().
        VerifyEntity verify = cont.verify(tran);
        return genSms(String.format("Se verificó la cuenta %s ", verify.getUser().getName()));
    }

}
