/*
 * Exposes user groups under security/usergroup. GET checks the USERGROUP_LIST permission and hands
 * the request to the inherited generic listing. POST, PUT and DELETE pass the transfer object to
 * the controller in cont and answer with an OK response whose Spanish message names the group
 * returned by the controller through getNombre. The class is request scoped and holds no state of
 * its own.
 */
package com.alsalor.base.security.serv;

import com.alsalor.base.security.cont.UserGroupCont;
import com.alsalor.base.security.entities.UserGroup;
import com.alsalor.base.security.tran.UserGroupTran;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;
import com.alsalor.core.extras.ResponseParser;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.security.SecurityM;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Servicio web (JAX-RS) para manejar grupos de usuarios.
 */
@RequestScoped
@Path("security/usergroup")
public class UserGroupServ extends GenericServ<UserGroupCont> {

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String get(@BeanParam GetTran tran) throws Exception {
        // Checked before super.get, so a request that testPermitted rejects never reaches the
        // listing.
        SecurityM.testPermitted("USERGROUP_LIST");
        return super.get(tran);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(UserGroupTran dt) throws Exception {

        UserGroup userGroup = cont.create(dt);

        // The group name sits inside b tags, so a client that renders the message as HTML shows it
        // in bold; the same pattern is used by update and remove.
        Response res = ResponseParser.genOk("Se agregó el grupo de usuarios: <b>" + userGroup.getNombre() + "</b> correctamente");
        return res;
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(UserGroupTran dt) throws Exception {

        UserGroup userGroup = cont.update(dt);

        Response res = ResponseParser.genOk("Se modificó el grupo de usuarios: <b>" + userGroup.getNombre() + "</b> correctamente");
        return res;
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response remove(@BeanParam RemoveTran removeTran) throws Exception {

        // The removed group returned by the controller supplies the name shown in the message.
        UserGroup userGroup = cont.remove(removeTran);

        Response res = ResponseParser.genOk("Se quitó el grupo de usuarios: <b>" + userGroup.getNombre() + "</b> correctamente");
        return res;
    }

}
