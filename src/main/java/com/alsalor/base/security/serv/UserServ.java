/*
 * Exposes user-account operations as JAX-RS resources under "security/user". Each method unpacks
 * query parameters, bean parameters or a JSON transfer object and hands the work to the inherited
 * cont, a UserCont. It then turns the result into a JSON string through JConfUtils or genList, or
 * into a confirmation Response through ResponseParser.genOk. The admin listing, the filtered
 * listing and the password lookup first run SecurityM.testPermitted with a permission name, before
 * any lookup. The image endpoints find a user by cuit, then email, then id, and stream either the
 * stored content file or a default "user" thumbnail.
 */
package com.alsalor.base.security.serv;

import com.alsalor.base.contenido.cont.ContenidoCont;
import com.alsalor.base.contenido.cont.EspacioUsadoCont;
import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.base.security.cont.UserCont;
import com.alsalor.base.security.entities.PermissionObj;
import com.alsalor.base.security.entities.User;
import com.alsalor.base.security.tran.UserCMTran;
import com.alsalor.base.security.tran.UserChangePasswordTran;
import com.alsalor.base.security.tran.UserChangeProfileTran;
import com.alsalor.base.security.tran.UserConfirmationEmailTran;
import com.alsalor.base.security.tran.UserFilterTran;
import com.alsalor.base.security.tran.UserImgContenidoTran;
import com.alsalor.base.security.tran.UserImgTran;
import com.alsalor.base.security.tran.UserPassResetTran;
import com.alsalor.base.security.tran.UserTran;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;
import com.alsalor.core.SearchDTO;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.ResponseParser;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.pagination.PaginateTran;
import com.alsalor.core.pagination.ResultPaginated;
import com.alsalor.core.security.SecurityM;
import com.alsalor.core.session.SessionManager;
import com.alsalor.core.util.FileUtils;
import com.alsalor.jconf.JConfUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.ejb.EJB;
import javax.enterprise.context.RequestScoped;
import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.lang3.StringUtils;

import ru.savvy.jpafilterbuilder.alsalor.FilterC;

@RequestScoped
@Path("security/user")
public class UserServ extends GenericServ<UserCont> {

    /**
     * Used only by getProfileThumbnail, to read the content type of the stored profile image
     * before a thumbnail is looked up.
     */
    @EJB
    ContenidoCont contenidoCont;
    /**
     * Backs the espaciosusados listing, which passes its query straight through to this
     * controller.
     */
    @EJB
    EspacioUsadoCont espacioUsadoCont;

    /**
     * With a non-empty nombrePersona the page is built by hand from the query's pagination and
     * searched by person name; otherwise the generic GenericServ listing handles the whole query.
     */
    @GET
    @Path("admin")
    public String get(@BeanParam GetTran tran,
            @QueryParam("nombrePersona") String nombrePersona) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        SecurityM.testPermitted("USER_LIST");
        if (nombrePersona != null && !"".equals(nombrePersona)) {
            System.out.println("Persona: " + nombrePersona);
            // FilterC parses the query against the entity class, but only its pagination is read
            // here; any filters it holds are not passed to getUserbyNombrePersona.
            FilterC filterC = new FilterC(tran.getQuery(), cont.getEntityClass());
            PaginateTran paginateTran = new PaginateTran();
            // Missing pagination values default to page 0 and size 10, so a query with neither set
            // returns the first ten matches.
            paginateTran.setPageNumber(filterC.getPagination().getPageNumber() == null ? 0 : filterC.getPagination().getPageNumber());
            paginateTran.setPageSize(filterC.getPagination().getPageSize() == null ? 10 : filterC.getPagination().getPageSize());
            ResultPaginated result = cont.getUserbyNombrePersona(nombrePersona, paginateTran);
            String response = JConfUtils.gen(result, tran.getJconf());
            return response;
        } else {
            return super.get(tran);
        }
    }

    @GET
    @Path("me")
    public String getMe(@QueryParam("jconf") String jconf) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        User user = SessionManager.getUser();
        // A request without a session user gets the empty JSON object "{}" instead of an error.
        if (user == null) {
            return "{}";
        }
        return JConfUtils.gen(user, jconf);
    }

    @GET
    @Path("mypermissions")
    public String getMyPermissions(@QueryParam("name") String name,
            @QueryParam("jconf") String jconf) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        // Permissions are looked up through cont by the name parameter, and no permission check
        // runs in this method.
        List<PermissionObj> permissionList = cont.GetMyPermissions(name);
        return JConfUtils.gen(permissionList, jconf);
    }

    @POST
    @Path("admin")
    @Consumes("application/json")
    @Produces("application/json")
    public Response create(UserTran pt) throws Exception {
        // The success message reads the name from the User returned by cont.create, so that call
        // has to return the stored user rather than null.
        User usuario = cont.create(pt);
        return ResponseParser.genOk("Se agregó el usuario " + usuario.getName() + " correctamente.");
    }

    @PUT
    @Path("admin")
    @Consumes("application/json")
    @Produces("application/json")
    public Response update(UserTran pt) throws Exception {
        User usuario = cont.update(pt);
        return ResponseParser.genOk("Se modificó el usuario " + usuario.getName() + " correctamente.");
    }
    
    
    @DELETE
    @Path("admin")
    @Produces("application/json")
    public Response remove(@BeanParam RemoveTran tran) throws Exception {
        // Removal takes its parameters from RemoveTran as a bean parameter, and the reply names
        // the user that cont.remove returns.
        User usuario = cont.remove(tran);
        return ResponseParser.genOk("Se quitó el usuario " + usuario.getName() + " correctamente.");
    }

    @POST
    @Path("profileimg")
    @Consumes("application/json")
    @Produces("application/json")
    public Response profileImg(UserImgTran tran) throws Exception {
        // Takes a JSON UserImgTran, while the overload at profileimg/contenido receives a
        // multipart upload; both delegate to a cont.profileImg overload.
        cont.profileImg(tran);
        Response res = ResponseParser.genOk("Se cambio la imagen de perfil correctamente");
        return res;
    }

    @POST
    @Path("profileimg/contenido")
    @Produces("application/json")
    @Consumes("multipart/form-data")
    public Response profileImg(UserImgContenidoTran tran) throws FileUploadException, IOException, Exception {
        cont.profileImg(tran);
        return ResponseParser.genOk("Se cambio la imagen de perfil correctamente");
    }

    @POST
    @Path("/changeprofile")
    @Consumes("application/json")
    @Produces("application/json")
    public Response changeProfile(UserChangeProfileTran tran) throws Exception {
        cont.changeProfile(tran);
        return ResponseParser.genOk("Se actualizó el perfil correctamente");
    }

    /**
     * Has no sub-path, so it answers POST on security/user itself and changes the password through
     * changePassMe, unlike /changepassword, which calls changePassAny.
     */
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response passChange(UserChangePasswordTran tran) throws Exception {
        cont.changePassMe(tran);
        Response res = ResponseParser.genOk("Se cambio la contraseña correctamente");
        return res;
    }

    @POST
    @Path("/changepassword")
    @Consumes("application/json")
    @Produces("application/json")
    public Response changeAnyPassword(UserChangePasswordTran tran) throws Exception {
        cont.changePassAny(tran);
        return ResponseParser.genOk("La contraseña se cambió correctamente");
    }

    @POST
    @Path("/passreset")
    @Consumes("application/json")
    @Produces("application/json")
    public Response passreset(@QueryParam("correo") String correo) throws Exception {
        // The reply shows only user.getMaskedEmail(), so the full address stored for the given
        // correo is never returned.
        User user = cont.passResetEmailByCorreo(correo);
        return ResponseParser.genOk(String.format("Te hemos enviado un mail a tu correo %s, revisalo para continuar.", user.getMaskedEmail()));
    }

    @POST
    @Path("/passreset/cuit")
    @Consumes("application/json")
    @Produces("application/json")
    public Response passresetCuit(@QueryParam("cuit") String cuit) throws Exception {
        // Same flow as the correo variant, but the user is found by cuit, and the reply still
        // shows only the masked email.
        User user = cont.passResetEmailByCuit(cuit);
        return ResponseParser.genOk(String.format("Te hemos enviado un mail a tu correo %s, revisalo para continuar.", user.getMaskedEmail()));
    }

    @PUT
    @Path("/passreset")
    @Consumes("application/json")
    @Produces("application/json")
    public Response passreset(UserPassResetTran tran) throws Exception {
        // A PUT on the same /passreset path finishes the reset with the transfer object, while the
        // POSTs above take only correo or cuit.
        cont.passReset(tran);
        return ResponseParser.genOk(String.format("Has actualizado tu contraseña correctamente."));
    }

    @POST
    @Path("/email/confirmation")
    @Consumes("application/json")
    @Produces("application/json")
    public Response confirmEmail(UserConfirmationEmailTran tran) throws Exception {
        cont.confirmEmail(tran);
        return ResponseParser.genOk(String.format("Has confirmado tu correo correctamente."));
    }

    @POST
    @Path("/email/confirmation/send")
    @Consumes("application/json")
    @Produces("application/json")
    public Response sendConfirmEmail(Long userId) throws Exception {
        // The JSON body is a bare number, deserialized straight into userId.
        cont.sendConfirmationEmail(userId);
        return ResponseParser.genOk(String.format("Se envio el correo de confirmacion correctamente."));
    }

    @GET
    @Path("/profile")
    public String getProfile(@QueryParam("cuit") String cuit) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        User user = null;
        // Hyphens are stripped before lookup, so "12-345-6" is searched as "123456".
        if (cuit != null && !cuit.trim().isEmpty()) {
            cuit = cuit.replaceAll("-", "");
            user = cont.findCuit(cuit);
        }
        // A blank or missing cuit leaves user null and ends in the same not-found error as an
        // unknown cuit.
        if (user == null) {
            throw new Ex("No se encontro el usuario");
        }
        // A missing persona or correo becomes an empty string, and the second null checks cover a
        // persona whose own names are null, because JsonObjectBuilder.add rejects null string
        // values.
        String nombres = user.getPersona() != null ? user.getPersona().getNombres() : "";
        String apellido = user.getPersona() != null ? user.getPersona().getApellido() : "";
        String correo = user.getCorreo() != null ? user.getCorreo() : "";

        JsonObjectBuilder jsonRes = Json.createObjectBuilder();
        jsonRes.add("correo", correo);
        jsonRes.add("apellido", apellido != null ? apellido : "");
        jsonRes.add("nombres", nombres != null ? nombres : "");
        String json = jsonRes.build().toString();
        return json;
    }

    @GET
    @Path("/profilethumbnail")
    public Response getProfileThumbnail(@QueryParam("cuit") String cuit, @QueryParam("email") String email, @QueryParam("id") Long id,
            @QueryParam(value = "h") Integer height,
            @QueryParam(value = "w") Integer width) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        User user;
        // Lookup order is cuit, then email, then id, and the literal text "null" in cuit or email
        // counts as absent.
        if (cuit != null && !cuit.trim().isEmpty() && !cuit.equalsIgnoreCase("null")) {
            cuit = cuit.replaceAll("-", "");
            user = cont.findCuit(cuit);
        } else if (email != null && !email.trim().isEmpty() && !email.equalsIgnoreCase("null")) {
            user = cont.findCorreo(email);
        } else {
            user = cont.find(id);
        }
        // Only a numeric profileImg is read as a content id; a non-numeric or null value, or no
        // user at all, falls to the default "user" thumbnail.
        if (user != null && StringUtils.isNumeric(user.getProfileImg())) {
            if (user.getProfileImg() != null && FileUtils.exist(Long.valueOf(user.getProfileImg()))) {
                Contenido contenido = contenidoCont.find(Long.valueOf(user.getProfileImg()));
                // The content type is null when no Contenido record exists for the id; the file
                // found is then resized with the w and h parameters.
                File file = FileUtils.findThumbnailOrDefault(Long.valueOf(user.getProfileImg()), contenido == null ? null : contenido.getContentType());
                file = FileUtils.resizeFile(file, width, height);
                // If the resized file is not on disk the reply is 204 No Content, not the default
                // image.
                if (!file.exists()) {
                    return Response.noContent().build();
                }
                FileInputStream is = new FileInputStream(file);
                if (is == null) {
                    return Response.noContent().build();
                }
                // The Content-Type header is set to image/png in every branch, whatever the stored
                // content type is.
                return Response.ok(is).header("Content-Type", "image/png").build();
            } else {
                // A numeric id for which FileUtils.exist reports no file also gets the default
                // thumbnail.
                File file = FileUtils.getThumbnailFile("user");
                FileInputStream is = new FileInputStream(file);
                return Response.ok(is).header("Content-Type", "image/png").build();
            }
        } else {
            File file = FileUtils.getThumbnailFile("user");
            FileInputStream is = new FileInputStream(file);
            return Response.ok(is).header("Content-Type", "image/png").build();
        }
    }

    @GET
    @Path("/profile/img")
    public Response getProfileImg(@QueryParam("cuit") String cuit, @QueryParam("email") String email, @QueryParam("id") Long id,
            @QueryParam(value = "h") Integer height,
            @QueryParam(value = "w") Integer width) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        User user;
        if (cuit != null && !cuit.trim().isEmpty() && !cuit.equalsIgnoreCase("null")) {
            cuit = cuit.replaceAll("-", "");
            user = cont.findCuit(cuit);
        } else if (email != null && !email.trim().isEmpty() && !email.equalsIgnoreCase("null")) {
            user = cont.findCorreo(email);
        } else {
            user = cont.find(id);
        }
        // Same resolution as getProfileThumbnail, but the original file from FileUtils.find is
        // streamed without resizing.
        if (user != null && StringUtils.isNumeric(user.getProfileImg())) {
            if (user.getProfileImg() != null && FileUtils.exist(Long.valueOf(user.getProfileImg()))) {
                File file = FileUtils.find(Long.valueOf(user.getProfileImg()));
                if (!file.exists()) {
                    return Response.noContent().build();
                }
                FileInputStream is = new FileInputStream(file);
                if (is == null) {
                    return Response.noContent().build();
                }
                return Response.ok(is).header("Content-Type", "image/png").build();
            } else {
                File file = FileUtils.getThumbnailFile("user");
                FileInputStream is = new FileInputStream(file);
                return Response.ok(is).header("Content-Type", "image/png").build();
            }
        } else {
            File file = FileUtils.getThumbnailFile("user");
            FileInputStream is = new FileInputStream(file);
            return Response.ok(is).header("Content-Type", "image/png").build();
        }
    }

    @GET
    @Path("/existprofilethumbnail")
    @Produces("application/json")
    public String existProfileThumbnail(@QueryParam("cuit") String cuit, @QueryParam("email") String email, @QueryParam("id") Long id,
            @QueryParam(value = "h") Integer height,
            @QueryParam(value = "w") Integer width) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        User user;
        // Unlike the image endpoints, the text "null" is not treated as absent here, and an
        // unknown user raises an error instead of getting a default.
        if (cuit != null && !cuit.trim().isEmpty()) {
            cuit = cuit.replaceAll("-", "");
            user = cont.findCuit(cuit);
        } else if (email != null && !email.trim().isEmpty()) {
            user = cont.findCorreo(email);
        } else {
            user = cont.find(id);
        }
        if (user == null) {
            throw new Ex("No se encontro el usuario");
        }
        String value = null;
        // There are three outcomes: a non-numeric profileImg such as "abc" returns {"img":"abc"},
        // a numeric id whose file exists returns "1", and anything else, including null, returns
        // "0".
        if (!StringUtils.isNumeric(user.getProfileImg()) && user.getProfileImg() != null) {
            JsonObjectBuilder jsonRes = Json.createObjectBuilder();
            jsonRes.add("img", user.getProfileImg());
            value = jsonRes.build().toString();
        } else if (user.getProfileImg() != null && FileUtils.exist(Long.valueOf(user.getProfileImg()))) {
            value = "1";
        } else {
            value = "0";
        }
        return value;
    }

    @GET
    @Path("/espaciosusados")
    public String getEspacioUsados(@BeanParam GetTran tran, @QueryParam("filter") String filter, @QueryParam("user") Long user) throws Exception {
        // filter and user are forwarded unchanged to espacioUsadoCont, and genList serializes the
        // list with the jconf from tran.
        return genList(espacioUsadoCont.getEspacioUsados(tran, filter, user), tran.getJconf());
    }

    @GET
    @Path("/filtro")
    @Produces("application/json")
    public String getByFilter(@BeanParam UserFilterTran tran) throws Exception {
        // Requires the same USER_LIST permission as the admin listing before the filter runs.
        SecurityM.testPermitted("USER_LIST");
        return this.genList(this.cont.userByFiltro(tran), tran.getJconf());
    }

    @GET
    @Path("search")
    public String search(@BeanParam SearchDTO search) throws Exception {
        // No permission check runs before cont.search, and the paginated result is serialized with
        // the jconf carried by the search bean.
        ResultPaginated result = cont.search(search);
        String res = JConfUtils.gen(result, search.getJconf());
        return res;

    }

    @GET
    @Path("/password")
    public String getPassword(@QueryParam("user") String user) throws Exception {
        // Guarded by USER_PASSWORD, and an unknown name raises an error that quotes the requested
        // name.
        SecurityM.testPermitted("USER_PASSWORD");
        User usuario = cont.findName(user);
        if(usuario == null){
            throw new Ex(String.format("No existe usuario con nombre %s.", user));
        }
        return usuario.getPassword();
    }
    
     @POST
    @Path("ciudadano")
    @Consumes("application/json")
    @Produces("application/json")
    public Response createCM(UserCMTran pt) throws Exception {
        // The "ciudadano" endpoints take a UserCMTran and call the CM-specific cont methods,
        // replying with the same messages as the admin create and update.
        User usuario = cont.createCM(pt);
        return ResponseParser.genOk("Se agregó el usuario " + usuario.getName() + " correctamente.");
    }

    @PUT
    @Path("ciudadano")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateCM(UserCMTran pt) throws Exception {
        User usuario = cont.updateCM(pt);
        return ResponseParser.genOk("Se modificó el usuario " + usuario.getName() + " correctamente.");
    }
}
