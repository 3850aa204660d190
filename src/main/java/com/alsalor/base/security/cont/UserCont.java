/*
 * Stateless EJB that owns the User entity and everything around it. The write paths follow one
 * order: resolve ids onto the tran, validate it, build onto the stored or new user, refresh its
 * length limits and search text, then persist or merge. Group and role changes are mirrored
 * afterwards, and identity-server calls go through KeycloakRestExecutor. Where a managed user is
 * changed before a later step can fail, rollback() marks the container transaction so nothing is
 * committed. The session user comes from SessionManager, and the "sistem" and "ciudadano" settings
 * are read again on each call that needs them.
 */
package com.alsalor.base.security.cont;

import com.alsalor.base.contenido.cont.ContenidoCont;
import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.base.mailing.BaseMailing;
import com.alsalor.base.mailing.EmailTemplate;
import com.alsalor.base.rrhh.cont.PersonaCont;
import com.alsalor.base.rrhh.entities.Persona;
import com.alsalor.base.security.entities.PermissionList;
import com.alsalor.base.security.entities.PermissionObj;
import com.alsalor.base.security.entities.Rol;
import com.alsalor.base.security.entities.User;
import com.alsalor.base.security.entities.UserEmailStatus;
import com.alsalor.base.security.entities.UserGroup;
import com.alsalor.base.security.entities.Verify;
import com.alsalor.base.security.tran.OAuthTran;
import com.alsalor.base.security.tran.OAuthUserInfoTran;
import com.alsalor.base.security.tran.RolTran;
import com.alsalor.base.security.tran.UserCMTran;
import com.alsalor.base.security.tran.UserChangePasswordTran;
import com.alsalor.base.security.tran.UserChangeProfileTran;
import com.alsalor.base.security.tran.UserConfirmationEmailTran;
import com.alsalor.base.security.tran.UserFilterTran;
import com.alsalor.base.security.tran.UserImgContenidoTran;
import com.alsalor.base.security.tran.UserImgTran;
import com.alsalor.base.security.tran.UserPassResetTran;
import com.alsalor.base.security.tran.UserSistemTran;
import com.alsalor.base.security.tran.UserTran;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.SearchDTO;
import com.alsalor.core.config.CiudadanoConfig;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.config.SistemConfig;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.pagination.PaginateTran;
import com.alsalor.core.pagination.ResultPaginated;
import com.alsalor.core.session.SessionData;
import com.alsalor.core.session.SessionManager;
import com.alsalor.core.util.SearchUtil;
import com.alsalor.mailing.Mail;
import com.alsalor.methodname.MethodName;

import io.vertx.core.json.JsonObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.Query;

/**
 * Users: CRUD, sign-in (own password and sign-in provider), registration, password reset, e-mail
 * confirmation and the root user / admin role of a fresh database. Passwords are stored and
 * compared as entered.
 */
@Stateless
@LocalBean
public class UserCont extends GenericContTran<User, UserTran> {

    private static Logger logger = Logger.getLogger(UserCont.class.getName());

    /**
     * createOrUpdateRoot gives a new root user ROOT_NAME and ROOT_CORREO, and ROOT_DEFAULT_PASS
     * when no root password is configured.
     */
    public static final String ROOT_NAME = "root";
    public static final String ROOT_CORREO = "root@localhost";
    public static final String ROOT_DEFAULT_PASS = "root";
    /**
     * Name of the role that createAdmin and updateAdmin create or update through RolCont.
     */
    public static final String ADMIN_ROL = "admin";

    /**
     * Used by syncRoles to send a user's roles to the ciudadano service.
     */
    @EJB
    CiudadanoCont ciudadanoCont;

    @EJB
    UserConfirmationEmailCont userConfirmationEmailCont;

    /**
     * Sends the registration mail in register, after the new user is committed.
     */
    @EJB
    UserRegistrationEmailCont userRegistrationEmailCont;

    /**
     * Used to mark the transaction for rollback and to get this bean's business proxy. Calling
     * persistRN through the proxy is what makes its REQUIRES_NEW attribute take effect; a plain
     * this.persistRN call would stay in the caller's transaction.
     */
    @Resource
    SessionContext sessionContext;

    // <editor-fold defaultstate="collapsed" desc="CRUD">
    @MethodName(name = "USER_ADD")
    @Override
    public User create(UserTran tran) throws Exception {
        // assign runs before validate because validate reads the persona, roles and groups that
        // assign resolves from their ids.
        assign(tran, Op.CREATE);
        validate(tran, Op.CREATE);
        User user = tran.build(Op.CREATE);
        maxLength(user);
        updateSearch(user);
        // The persona's back-reference is set after persist, so the persona loaded in this
        // persistence context points at the new user.
        em.persist(user);
        if (user.getPersona() != null) {
            user.getPersona().setUser(user);
        }
        // With an empty old set, syncGroups removes nothing and only adds the new user to each
        // chosen group's users.
        syncGroups(user, new HashSet<>());
        // On create a user without roles has nothing to send to the ciudadano service.
        if (!isEmpty(user.getRoles())) {
            syncRoles(user);
        }
        return user;
    }

    @MethodName(name = "USER_UPD")
    @Override
    public User update(UserTran tran) throws Exception {
        assign(tran, Op.UPDATE);
        validate(tran, Op.UPDATE);
        // Both snapshots are taken before build, which writes onto tran.getMe(); afterwards the
        // old roles and groups could no longer be read. The groups go into a new HashSet so later
        // changes to the user's own collection do not alter the snapshot.
        Set<Long> oldRoles = rolesId(tran.getMe());
        Set<UserGroup> oldGroups = new HashSet<>(tran.getMe().getUserGroups());
        User user;
        try {
            // build writes onto the stored user, so a failure from here on must not commit it.
            user = tran.build(Op.UPDATE);
            maxLength(user);
            updateSearch(user);
            em.merge(user);
            if (user.getPersona() != null) {
                user.getPersona().setUser(user);
            }
            syncGroups(user, oldGroups);
            // The identity-server update sits inside the try, so a failed remote call also rolls
            // back the local changes above.
            KeycloakRestExecutor.updateUser(user);
        } catch (Exception e) {
            rollback();
            throw e;
        }
        // Role ids are compared as sets, so {1, 2} against {2, 1} counts as unchanged and nothing
        // is sent. This sync runs outside the try and gets no rollback() call of its own.
        if (!oldRoles.equals(rolesId(user))) {
            syncRoles(user);
        }
        return user;
    }

    /**
     * Removes the user physically, with its verification records and its used-space row. Root and
     * the own user cannot be removed.
     */
    @MethodName(name = "USER_REM")
    @Override
    public User remove(RemoveTran tran) throws Exception {
        // The user is loaded first so that the root and self checks below can read its flags and
        // id.
        User user = findEx(tran.getId());
        if (user.isRoot()) {
            throw new Ex("No se puede eliminar el usuario <b>root</b>.");
        }
        // Without a session user the self-removal check is skipped.
        User me = SessionManager.getUser();
        if (me != null && Objects.equals(me.getId(), user.getId())) {
            throw new Ex("No puedes eliminar tu propio usuario.");
        }
        // The identity server goes first: when it fails nothing has changed here.
        KeycloakRestExecutor.removeUser(user);
        if (user.getPersona() != null) {
            user.getPersona().setUser(null);
        }
        // The user is dropped from each group's users set so the loaded groups no longer hold the
        // removed user.
        user.getUserGroups().forEach(g -> g.getUsers().remove(user));
        // These bulk deletes run before em.remove so no verification or used-space row still
        // points at the user. Bulk JPQL does not go through the persistence context.
        em.createQuery("DELETE FROM VerifyEntity v WHERE v.user = :user").setParameter("user", user).executeUpdate();
        em.createQuery("DELETE FROM EspacioUsado e WHERE e.user = :user").setParameter("user", user).executeUpdate();
        em.remove(user);
        return user;
    }

    /**
     * On UPDATE loads the stored user into the tran; resolves persona, roles and groups from their
     * ids and keeps only the digits of the cuit.
     */
    private void assign(UserTran tran, Op op) throws Exception {
        if (op == Op.UPDATE) {
            // Loads the stored user; build later writes onto this same managed instance.
            tran.setMe(findEx(tran.getId()));
        }
        // Keeps only the digits, e.g. "20-12345678-9" becomes "20123456789". Input with no digits
        // becomes null, so validate skips the cuit uniqueness check.
        tran.setCuit(digits(tran.getCuit()));
        // Name and correo are trimmed here, so the uniqueness lookups in validate and the stored
        // values use the same text.
        if (tran.getName() != null) {
            tran.setName(tran.getName().trim());
        }
        if (tran.getCorreo() != null) {
            tran.setCorreo(tran.getCorreo().trim());
        }
        // A persona is resolved only when its id is sent; otherwise the tran keeps whatever
        // persona it already carries.
        if (tran.getPersonaId() != null) {
            PersonaCont personaCont = CoreGlobal.injectEJB(PersonaCont.class);
            tran.setPersona(personaCont.findEx(tran.getPersonaId()));
        }
        // Roles and groups are replaced only when a non-null id list is sent.
        if (tran.getRolesId() != null) {
            RolCont rolCont = CoreGlobal.injectEJB(RolCont.class);
            tran.setRoles(rolCont.findAsSet(tran.getRolesId()));
        }
        if (tran.getUserGroupsId() != null) {
            UserGroupCont userGroupCont = CoreGlobal.injectEJB(UserGroupCont.class);
            tran.setUserGroups(userGroupCont.findAsSet(tran.getUserGroupsId()));
        }
    }

    private void validate(UserTran tran, Op op) throws Exception {
        // On create id stays null, so testUnique treats any match as a conflict. On update a match
        // that is this same user is allowed.
        Long id = null;
        if (op == Op.UPDATE) {
            id = tran.getMe().getId();
            testRootEditable(tran.getMe());
        }
        emptyExc(tran.getName(), "Debe ingresar el nombre de usuario");
        emptyExc(tran.getCorreo(), "Debe ingresar el correo");
        if (!isValidEmail(tran.getCorreo())) {
            throw new Ex("El correo <b>" + tran.getCorreo() + "</b> no es válido");
        }
        if (op == Op.CREATE) {
            // A password is required only on create; on update the tran's build decides what
            // happens to it.
            emptyExc(tran.getPassword(), "Debe ingresar la contraseña");
        }
        testUnique(findName(tran.getName()), id, "Ya existe un usuario con el nombre <b>" + tran.getName() + "</b>");
        testUnique(findCorreo(tran.getCorreo()), id, "Ya existe un usuario con el correo <b>" + tran.getCorreo() + "</b>");
        // An empty cuit is not checked for uniqueness, so several users may have none.
        if (!isEmpty(tran.getCuit())) {
            testUnique(findCuit(tran.getCuit()), id, "Ya existe un usuario con el cuit <b>" + tran.getCuit() + "</b>");
        }
        // Rejects a persona already linked to a different user. On create id is null, so any
        // linked persona is rejected.
        if (tran.getPersona() != null && tran.getPersona().getUser() != null
                && !Objects.equals(tran.getPersona().getUser().getId(), id)) {
            throw new Ex("La persona seleccionada ya posee otro usuario en el sistema.");
        }
    }

    @MethodName(name = "USER_SEARCH")
    public ResultPaginated search(SearchDTO search) throws Exception {
        // Delegates to the inherited search over the "search" field that updateSearch keeps
        // current.
        return super.search(search, "search");
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="LISTADOS">
    /**
     * The permissions of the session user (every registered one for root), optionally only those
     * whose code or name contains name. Empty without a session.
     */
    public List<PermissionObj> GetMyPermissions(String name) {
        User user = SessionManager.getUser();
        // A LinkedHashSet keeps the PermissionList order and drops repeated entries.
        Set<PermissionObj> res = new LinkedHashSet<>();
        if (user == null) {
            return new LinkedList<>();
        }
        // The filter is trimmed and lower-cased, e.g. "  User " becomes "user" and matches the
        // code "USER_ADD". A blank name turns the filter off.
        String filter = isEmpty(name) ? null : name.trim().toLowerCase();
        for (PermissionObj p : PermissionList.permissions) {
            if (!user.isPermission(p.getCode())) {
                continue;
            }
            // A permission matches on its code or, when it has one, on its name.
            if (filter == null || p.getCode().toLowerCase().contains(filter)
                    || (p.getName() != null && p.getName().toLowerCase().contains(filter))) {
                res.add(p);
            }
        }
        return new LinkedList<>(res);
    }

    /**
     * Users whose persona's nombres or apellido contain the text, paged.
     */
    public ResultPaginated getUserbyNombrePersona(String nombrePersona, PaginateTran paginateTran) {
        // The text is wrapped in "%" for a LIKE match, e.g. " Ana " gives "%ana%". A null name
        // gives "%%".
        String pattern = "%" + (nombrePersona == null ? "" : nombrePersona.trim().toLowerCase()) + "%";
        return paginate("User.find.nombrePersona", "User.count.nombrePersona", "nombre", pattern, paginateTran);
    }

    /**
     * Users whose search text contains texto: a page when pageSize is given, else the whole list.
     */
    public Object userByFiltro(UserFilterTran tran) {
        // SearchUtil.toStore is the same normalisation updateSearch uses for the stored field, so
        // the pattern compares like with like.
        String pattern = "%" + SearchUtil.toStore(tran.getTexto()) + "%";
        if (tran.getPageSize() != null) {
            return paginate("User.find.search", "User.count.search", "search", pattern, tran);
        }
        // Without pageSize the whole list is returned rather than a ResultPaginated, which is why
        // the return type is Object.
        Query q = em.createNamedQuery("User.find.search");
        q.setParameter("search", pattern);
        return q.getResultList();
    }

    private ResultPaginated paginate(String findQuery, String countQuery, String param, Object value, PaginateTran paginateTran) {
        // A missing, zero or negative page size falls back to 10 rows.
        int size = paginateTran.getPageSize() == null || paginateTran.getPageSize() <= 0 ? 10 : paginateTran.getPageSize();
        Query q = em.createNamedQuery(findQuery);
        q.setParameter(param, value);
        q.setFirstResult(paginateTran.getFirstResult());
        q.setMaxResults(size);
        // The count runs as a separate named query with the same parameter, so both queries must
        // declare the same parameter name.
        Query qCount = em.createNamedQuery(countQuery);
        qCount.setParameter(param, value);
        // The count is read through Number so both Long and Integer results work.
        long count = ((Number) qCount.getSingleResult()).longValue();
        ResultPaginated res = new ResultPaginated();
        res.setList(q.getResultList());
        res.setCount(count);
        // e.g. 25 rows at size 10 give ceil(2.5) = 3 pages, and 0 rows give 0 pages.
        res.setPages((int) Math.ceil((double) count / size));
        return res;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="PERFIL">
    @MethodName(name = "USER_PROFILEIMG")
    public User profileImg(UserImgTran tran) throws Exception {
        // The user is loaded fresh from the database, and the tran writes the new image onto it.
        User user = sessionUserEx();
        tran.setMe(user);
        tran.build();
        em.merge(user);
        // Keeps the session's own User object in step so the change shows without a new login.
        refreshSessionUser(user);
        return user;
    }

    /**
     * Stores the uploaded image as a Contenido and keeps its id as the profile image.
     */
    @MethodName(name = "USER_PROFILEIMG_CONTENIDO")
    public User profileImg(UserImgContenidoTran tran) throws Exception {
        // Checked before the session lookup, so a missing image fails even without a login.
        if (tran.getProfileImg() == null) {
            throw new Ex("No se recibio la imagen para el perfil");
        }
        User user = sessionUserEx();
        ContenidoCont contenidoCont = CoreGlobal.injectEJB(ContenidoCont.class);
        Contenido contenido = contenidoCont.save(tran.getProfileImg());
        // The user stores the Contenido id as text instead of the image itself.
        user.setProfileImg(contenido.getId().toString());
        em.merge(user);
        refreshSessionUser(user);
        return user;
    }

    /**
     * Changes the session user's name and/or correo; blank values keep the stored ones.
     */
    @MethodName(name = "USER_CHANGE_PROFILE")
    public User changeProfile(UserChangeProfileTran tran) throws Exception {
        User user = sessionUserEx();
        // changeProfile may fail after it has already set the name on the managed user, so the
        // transaction is marked for rollback.
        try {
            changeProfile(user, tran);
        } catch (Exception e) {
            rollback();
            throw e;
        }
        refreshSessionUser(user);
        return user;
    }

    private void changeProfile(User user, UserChangeProfileTran tran) throws Exception {
        // The name changes only when it is non-blank and differs after trimming. The uniqueness
        // check ignores the user itself.
        if (!isEmpty(tran.getName()) && !tran.getName().trim().equals(user.getName())) {
            String name = tran.getName().trim();
            testUnique(findName(name), user.getId(), "Ya existe un usuario con el nombre <b>" + name + "</b>");
            user.setName(name);
        }
        // The comparison ignores case, so changing only the case of the correo is not treated as a
        // change.
        if (!isEmpty(tran.getCorreo()) && !tran.getCorreo().trim().equalsIgnoreCase(user.getCorreo())) {
            String correo = tran.getCorreo().trim();
            if (!isValidEmail(correo)) {
                throw new Ex("El correo <b>" + correo + "</b> no es válido");
            }
            testUnique(findCorreo(correo), user.getId(), "Ya existe un usuario con el correo <b>" + correo + "</b>");
            user.setCorreo(correo);
            // A new correo is unconfirmed again, so its status goes back to NOTSENDED.
            user.setEmailstatus(UserEmailStatus.NOTSENDED);
            // The correo of the persona's contacto follows the user's.
            if (user.getPersona() != null && user.getPersona().getContacto() != null) {
                user.getPersona().getContacto().setCorreo(correo);
                em.merge(user.getPersona().getContacto());
            }
        }
        maxLength(user);
        updateSearch(user);
        em.merge(user);
        // The identity server is updated last; a failure there rolls back through the caller's
        // catch.
        KeycloakRestExecutor.updateUser(user);
    }

    @MethodName(name = "USER_CHANGE_PASS_ME")
    public User changePassMe(UserChangePasswordTran tran) throws Exception {
        User user = sessionUserEx();
        // The current password is compared directly with the stored value.
        if (!Objects.equals(user.getPassword(), tran.getOldPass())) {
            throw new Ex("La contraseña actual no es correcta");
        }
        setPassword(user, tran.getNewPass());
        refreshSessionUser(user);
        return user;
    }

    @MethodName(name = "USER_CHANGE_PASS_ANY")
    public User changePassAny(UserChangePasswordTran tran) throws Exception {
        User user = findEx(tran.getUserId());
        // Only a root session may change root's password.
        testRootEditable(user);
        setPassword(user, tran.getNewPass());
        // This changes the session copy only when the target is the logged-in user.
        refreshSessionUser(user);
        return user;
    }

    private void setPassword(User user, String newPass) throws Exception {
        // Checked before the try, so a missing password fails without marking the transaction for
        // rollback.
        emptyExc(newPass, "Debe ingresar la nueva contraseña");
        try {
            user.setPassword(newPass);
            maxLength(user);
            em.merge(user);
            // The remote update comes after merge; a failure marks the whole transaction for
            // rollback, including the caller's changes.
            KeycloakRestExecutor.updateUser(user);
        } catch (Exception e) {
            rollback();
            throw e;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="RESETEO DE CONTRASEÑA">
    @MethodName(name = "USER_PASS_RESET_SEND_MAIL")
    public User passResetEmailByCorreo(String correo) throws Exception {
        emptyExc(correo, "Debe ingresar el correo");
        User user = findCorreo(correo);
        // A user with deletedAt set is reported as not existing.
        if (user == null || user.getDeletedAt() != null) {
            throw new Ex("No existe un usuario con el correo <b>" + correo.trim() + "</b>");
        }
        sendPassReset(user);
        return user;
    }

    @MethodName(name = "USER_PASS_RESET_SEND_MAIL_CUIT")
    public User passResetEmailByCuit(String cuit) throws Exception {
        emptyExc(cuit, "Debe ingresar el cuit");
        // The cuit is reduced to digits first; input with no digits becomes null, findCuit returns
        // null and the "does not exist" error follows.
        User user = findCuit(digits(cuit));
        if (user == null || user.getDeletedAt() != null) {
            throw new Ex("No existe un usuario con el cuit <b>" + cuit.trim() + "</b>");
        }
        sendPassReset(user);
        return user;
    }

    /**
     * Stores a new code that expires after sistem.passRememberTimeExpiration ms and mails it
     * (template passreset.vm, model {user:{name}, code}).
     */
    private void sendPassReset(User user) throws Exception {
        // Without a correo there is nowhere to send the code.
        if (isEmpty(user.getCorreo())) {
            throw new Ex("El usuario no tiene un correo registrado, contáctese con un administrador.");
        }
        SistemConfig sc = ServerConfigCont.readOrSave("sistem", SistemConfig.class, SistemConfig.DEFAULT);
        String code = genCode();
        user.setPassResetCode(code);
        // The expiry is now plus a number of milliseconds, e.g. 3600000 gives one hour.
        user.setPassResetExpiration(new Date(new Date().getTime() + sc.getPassRememberTimeExpiration()));
        // The code is stored before the mail is sent, so a failed send still leaves a valid code.
        em.merge(user);

        JsonObject model = new JsonObject()
                .put("user", new JsonObject().put("name", user.getName()))
                .put("code", code);
        Mail mail = new Mail()
                .setSubject("Restablecer contraseña")
                .setTo(new String[]{user.getCorreo()});
        // Delivery failures are only logged through onFailure, and this method returns normally.
        BaseMailing.send(mail, new EmailTemplate("passreset.vm", model))
                .onFailure(e -> logger.log(Level.SEVERE, "Error al enviar el mail de restablecimiento de contraseña", e));
    }

    /**
     * Checks code, cuit and expiry, sets the new password and clears the code.
     */
    @MethodName(name = "USER_PASS_RESET")
    public User passReset(UserPassResetTran tran) throws Exception {
        emptyExc(tran.getPassResetCode(), "Debe ingresar el código");
        emptyExc(tran.getCuit(), "Debe ingresar el cuit");
        emptyExc(tran.getNewPass(), "Debe ingresar la nueva contraseña");
        User user = findCuit(digits(tran.getCuit()));
        // The code is compared trimmed and without regard to case, so "ab12cd" matches a stored
        // "AB12CD". A wrong code and a wrong cuit give the same message.
        if (user == null || user.getPassResetCode() == null
                || !user.getPassResetCode().equalsIgnoreCase(tran.getPassResetCode().trim())) {
            throw new Ex("El código o el cuit ingresados no son válidos");
        }
        // A missing expiry is treated as expired.
        if (user.getPassResetExpiration() == null || user.getPassResetExpiration().before(new Date())) {
            throw new Ex("El código ingresado expiró, solicite uno nuevo");
        }
        // The code is cleared before setPassword so its merge stores both changes and the code
        // cannot be used twice.
        user.setPassResetCode(null);
        user.setPassResetExpiration(null);
        setPassword(user, tran.getNewPass());
        return user;
    }

    /**
     * Clears the reset codes whose expiry has passed.
     */
    public void cleanPassReset() {
        Query q = em.createNamedQuery("User.update.cleanPassReset");
        // Passes the current time to the named query that clears the reset codes.
        q.setParameter("now", new Date());
        q.executeUpdate();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="CONFIRMACION DE CORREO">
    @MethodName(name = "USER_CONFIRM_EMAIL")
    public User confirmEmail(UserConfirmationEmailTran tran) throws Exception {
        emptyExc(tran.getCode(), "Debe ingresar el código de confirmación");
        emptyExc(tran.getEmail(), "Debe ingresar el correo");
        Query q = em.createNamedQuery("User.find.code_confirmation");
        q.setParameter("code", tran.getCode().trim());
        // The user is found by code alone; the correo must then also match, ignoring case and
        // surrounding spaces.
        User user = singleResult(q);
        if (user == null || user.getCorreo() == null || !user.getCorreo().equalsIgnoreCase(tran.getEmail().trim())) {
            throw new Ex("El código de confirmación no es válido");
        }
        // Unlike a reset code, a confirmation code with no expiry never expires.
        if (user.getConfirmationCodeExpiration() != null && user.getConfirmationCodeExpiration().before(new Date())) {
            throw new Ex("El código de confirmación expiró, solicite uno nuevo");
        }
        // Status VALIDATED is set and the code is cleared, so the same code cannot confirm twice.
        user.setEmailstatus(UserEmailStatus.VALIDATED);
        user.setConfirmationCode(null);
        user.setConfirmationCodeExpiration(null);
        em.merge(user);
        return user;
    }

    /**
     * Mails the confirmation link (UserConfirmationEmailCont, asynchronous).
     */
    @MethodName(name = "USER_SEND_CONFIRM_EMAIL")
    public User sendConfirmationEmail(Long userId) throws Exception {
        User user = findEx(userId);
        if (isEmpty(user.getCorreo())) {
            throw new Ex("El usuario <b>" + user.getName() + "</b> no tiene un correo registrado");
        }
        // Returns once the request is handed over; the mail outcome is written later through
        // updateEmailStatus.
        userConfirmationEmailCont.sendConfirmationEmail(user);
        return user;
    }

    /**
     * Called from the mail callbacks; an unknown or null id does nothing.
     */
    public void updateEmailStatus(Long userId, UserEmailStatus status) {
        if (userId == null) {
            return;
        }
        // find instead of findEx, so an unknown id returns quietly.
        User user = find(userId);
        if (user != null) {
            user.setEmailstatus(status);
            em.merge(user);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="BUSQUEDAS">
    public User findName(String name) {
        // A blank name returns null without a query; the uniqueness checks rely on this for empty
        // input.
        if (isEmpty(name)) {
            return null;
        }
        Query q = em.createNamedQuery("User.find.name");
        q.setParameter("name", name.trim());
        return singleResult(q);
    }

    public User findCorreo(String correo) {
        if (isEmpty(correo)) {
            return null;
        }
        Query q = em.createNamedQuery("User.find.correo");
        // The correo is trimmed and lower-cased before the lookup.
        q.setParameter("correo", correo.trim().toLowerCase());
        return singleResult(q);
    }

    public User findCuit(String cuit) {
        if (isEmpty(cuit)) {
            return null;
        }
        Query q = em.createNamedQuery("User.find.cuit");
        // The cuit is only trimmed here; callers pass it through digits() first.
        q.setParameter("cuit", cuit.trim());
        return singleResult(q);
    }

    public User findUserRoot() {
        // Takes no parameter; the named query picks out the root user.
        Query q = em.createNamedQuery("User.find.root");
        return singleResult(q);
    }

    private User findEltebex(String eltebex) {
        if (isEmpty(eltebex)) {
            return null;
        }
        Query q = em.createNamedQuery("User.find.eltebex");
        // The provider id is passed as given, without trimming.
        q.setParameter("eltebex", eltebex);
        return singleResult(q);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="USUARIOS CIUDADANO">
    /**
     * A user identified by its cuit (also its name). With the keycloak settings active it is also
     * created at the identity server, whose id is kept as the user's provider id.
     */
    @MethodName(name = "USER_CM_ADD")
    public User createCM(UserCMTran tran) throws Exception {
        // The cuit is reduced to digits, and input with none becomes null and fails the check
        // below.
        String cuit = digits(tran.getCuit());
        emptyExc(cuit, "Debe ingresar el cuit");
        emptyExc(tran.getPassword(), "Debe ingresar la contraseña");
        String correo = isEmpty(tran.getCorreo()) ? null : tran.getCorreo().trim();
        if (correo != null && !isValidEmail(correo)) {
            throw new Ex("El correo <b>" + correo + "</b> no es válido");
        }
        // The cuit is also the user name, so both uniqueness checks apply to it.
        testUnique(findName(cuit), null, "Ya existe un usuario con el nombre <b>" + cuit + "</b>");
        testUnique(findCuit(cuit), null, "Ya existe un usuario con el cuit <b>" + cuit + "</b>");
        if (correo != null) {
            testUnique(findCorreo(correo), null, "Ya existe un usuario con el correo <b>" + correo + "</b>");
        }
        User user = new User();
        user.setName(cuit);
        user.setCuit(cuit);
        user.setCorreo(correo);
        user.setPassword(tran.getPassword());
        // An unknown role name throws here, before anything is sent or persisted.
        user.setRoles(findRoles(tran.getRoles()));
        maxLength(user);
        // The remote user is created before the local persist, so a failed create leaves nothing
        // stored locally. With the integration inactive this returns "", and the provider id stays
        // unset.
        String remoteId = KeycloakRestExecutor.createUser(user);
        if (!isEmpty(remoteId)) {
            user.setEltebex(remoteId);
        }
        updateSearch(user);
        em.persist(user);
        // The cuit is non-empty here, so syncRoles always sends the roles.
        syncRoles(user);
        return user;
    }

    /**
     * The user is chosen by id, else by cuit. correo and password change when sent, the roles when
     * the list is sent.
     */
    @MethodName(name = "USER_CM_UPD")
    public User updateCM(UserCMTran tran) throws Exception {
        // An id picks the user through findEx; without an id the cuit lookup may give null, which
        // reports the cuit as missing.
        User user = tran.getId() != null ? findEx(tran.getId()) : findCuit(digits(tran.getCuit()));
        if (user == null) {
            throw new Ex("No existe un usuario con el cuit <b>" + tran.getCuit() + "</b>");
        }
        // Only a root session may change a root user.
        testRootEditable(user);
        boolean rolesChanged;
        try {
            // The helper writes onto the managed user before its later steps can fail, so any
            // exception marks the transaction for rollback.
            rolesChanged = updateCM(user, tran);
        } catch (Exception e) {
            rollback();
            throw e;
        }
        if (rolesChanged) {
            syncRoles(user);
        }
        return user;
    }

    /**
     * Writes the tran onto the stored user; true when its roles changed.
     */
    private boolean updateCM(User user, UserCMTran tran) throws Exception {
        // A blank correo keeps the stored one; a sent one is trimmed, validated and checked for
        // uniqueness against other users.
        if (!isEmpty(tran.getCorreo())) {
            String correo = tran.getCorreo().trim();
            if (!isValidEmail(correo)) {
                throw new Ex("El correo <b>" + correo + "</b> no es válido");
            }
            testUnique(findCorreo(correo), user.getId(), "Ya existe un usuario con el correo <b>" + correo + "</b>");
            user.setCorreo(correo);
        }
        // A blank password keeps the stored one.
        if (!isEmpty(tran.getPassword())) {
            user.setPassword(tran.getPassword());
        }
        boolean rolesChanged = false;
        // A null list keeps the roles, but an empty list clears them, because findRoles then
        // returns an empty set. e.g. old {3} and new {3} give false.
        if (tran.getRoles() != null) {
            Set<Long> oldRoles = rolesId(user);
            user.setRoles(findRoles(tran.getRoles()));
            rolesChanged = !oldRoles.equals(rolesId(user));
        }
        maxLength(user);
        updateSearch(user);
        em.merge(user);
        KeycloakRestExecutor.updateUser(user);
        return rolesChanged;
    }

    private Set<Rol> findRoles(Set<String> names) throws Ex {
        Set<Rol> res = new HashSet<>();
        // Null names give an empty set rather than an error.
        if (names == null) {
            return res;
        }
        for (String name : names) {
            Query q = em.createNamedQuery("Rol.find.name");
            q.setParameter("name", name);
            Rol rol = singleResult(q);
            if (rol == null) {
                throw new Ex("No existe el rol <b>" + name + "</b>");
            }
            res.add(rol);
        }
        return res;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="LOGIN Y REGISTRO">
    /**
     * Opens a session for the user with this correo and password. null (and no session) on wrong
     * data, for a user in the papelera, and, with sistem.userNeedVerication, for a user not
     * APPROVED.
     */
    @MethodName(name = "USER_LOGIN")
    public User login(String correo, String pass) throws Exception {
        // A null password returns null, but an empty one still goes on to the comparison.
        if (isEmpty(correo) || pass == null) {
            return null;
        }
        User user = findCorreo(correo);
        // A wrong correo, a wrong password and a refused user all return the same null, so the
        // caller cannot tell them apart.
        if (user == null || !pass.equals(user.getPassword()) || !canLogin(user)) {
            return null;
        }
        // The session is opened only after every check passes.
        SessionManager.create(user);
        return user;
    }

    /**
     * Sign-in at the default provider with the password grant; null when the provider refuses.
     */
    @MethodName(name = "USER_LOGIN_ELTEBEX")
    public User loginEltebex(String correo, String pass) throws Exception {
        if (isEmpty(correo) || isEmpty(pass)) {
            return null;
        }
        // The client id comes from the "ciudadano" settings.
        CiudadanoConfig cc = ServerConfigCont.readOrSave("ciudadano", CiudadanoConfig.class, CiudadanoConfig.DEFAULT);
        OAuthTran tran = new OAuthTran();
        tran.setProvider("eltebex");
        tran.setGrantType("password");
        tran.setUsername(correo.trim());
        tran.setPassword(pass);
        tran.setClientId(cc.getClient_id());
        // The password grant uses no redirect, so an empty URI is sent.
        tran.setRedirectUri("");
        OAuthUserInfoTran info;
        try {
            // Any provider error is logged as a warning and turned into null, unlike the code
            // sign-in below, which lets it through.
            info = new OAuthFactory().get(tran.getProvider()).userInfo(tran);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Login SSO rechazado: " + e.getMessage());
            return null;
        }
        return loginOAuth(info);
    }

    /**
     * Sign-in with the authorization code of a provider (the default one when none is given); the
     * provider's errors reach the caller.
     */
    @MethodName(name = "USER_LOGIN_CODE_ELTEBEX")
    public User loginEltebex(OAuthTran tran) throws Exception {
        // Provider, client id and redirect URI are filled only when the caller left them empty.
        if (isEmpty(tran.getProvider())) {
            tran.setProvider("eltebex");
        }
        if (isEmpty(tran.getClientId())) {
            CiudadanoConfig cc = ServerConfigCont.readOrSave("ciudadano", CiudadanoConfig.class, CiudadanoConfig.DEFAULT);
            tran.setClientId(cc.getClient_id());
        }
        if (tran.getRedirectUri() == null) {
            tran.setRedirectUri("");
        }
        OAuthUserInfoTran info = new OAuthFactory().get(tran.getProvider()).userInfo(tran);
        return loginOAuth(info);
    }

    /**
     * Finds the user by provider id, cuit or correo (creating it when none matches), links the
     * provider id and opens the session, keeping the provider token as session data "jwt".
     */
    private User loginOAuth(OAuthUserInfoTran info) throws Exception {
        // The lookup order is provider id, then cuit digits, then correo; the first hit wins.
        User user = findEltebex(info.getOauthId());
        if (user == null) {
            user = findCuit(digits(info.getCuit()));
        }
        if (user == null) {
            user = findCorreo(info.getEmail());
        }
        if (user == null) {
            user = new User();
            // The name is the provider's name, else the cuit digits, else the provider id.
            String name = !isEmpty(info.getName()) ? info.getName()
                    : !isEmpty(info.getCuit()) ? digits(info.getCuit()) : info.getOauthId();
            // e.g. when "Ana" is already taken, the new user is named after its provider id
            // instead.
            if (findName(name) != null) {
                name = info.getOauthId();
            }
            user.setName(name);
            user.setCorreo(isEmpty(info.getEmail()) ? null : info.getEmail().trim());
            user.setCuit(digits(info.getCuit()));
            user.setEltebex(info.getOauthId());
            updateSearch(user);
            em.persist(user);
        } else if (!Objects.equals(user.getEltebex(), info.getOauthId())
                || (isEmpty(user.getCorreo()) && !isEmpty(info.getEmail()))) {
            user.setEltebex(info.getOauthId());
            if (isEmpty(user.getCorreo()) && !isEmpty(info.getEmail())) {
                user.setCorreo(info.getEmail().trim());
            }
            updateSearch(user);
            em.merge(user);
        }
        // The check comes after persist, so a new user may be stored and still refused when
        // verification is required.
        if (!canLogin(user)) {
            return null;
        }
        SessionData sd = SessionManager.create(user);
        // The provider token is kept on the session as "jwt".
        sd.setAttr("jwt", info.getToken());
        return user;
    }

    private boolean canLogin(User user) throws Ex {
        // A user with deletedAt set can never sign in, root included.
        if (user.getDeletedAt() != null) {
            return false;
        }
        // Root skips the verification requirement.
        if (user.isRoot()) {
            return true;
        }
        SistemConfig sc = ServerConfigCont.readOrSave("sistem", SistemConfig.class, SistemConfig.DEFAULT);
        // With verification off anyone passes; with it on only Verify.APPROVED does.
        return !sc.isUserNeedVerication() || Verify.APPROVED.equals(user.getVerify());
    }

    /**
     * Self registration. The user is committed in its own transaction before the registration
     * mail (asynchronous, it reloads the user) is sent.
     */
    @MethodName(name = "USER_REGISTER")
    public User register(UserSistemTran tran) throws Exception {
        String correo = tran.getCorreo() == null ? null : tran.getCorreo().trim();
        emptyExc(correo, "Debe ingresar el correo");
        if (!isValidEmail(correo)) {
            throw new Ex("El correo <b>" + correo + "</b> no es válido");
        }
        emptyExc(tran.getPass(), "Debe ingresar la contraseña");
        // Without a name, the correo doubles as the user name.
        String name = isEmpty(tran.getName()) ? correo : tran.getName().trim();
        // A cuit is optional, and without digits it is null and skips its uniqueness check.
        String cuit = digits(tran.getCuit());
        testUnique(findName(name), null, "Ya existe un usuario con el nombre <b>" + name + "</b>");
        testUnique(findCorreo(correo), null, "Ya existe un usuario con el correo <b>" + correo + "</b>");
        if (cuit != null) {
            testUnique(findCuit(cuit), null, "Ya existe un usuario con el cuit <b>" + cuit + "</b>");
        }
        User user = new User();
        user.setName(name);
        user.setCorreo(correo);
        user.setCuit(cuit);
        user.setPassword(tran.getPass());
        user.setEmailstatus(UserEmailStatus.NOTSENDED);
        maxLength(user);
        updateSearch(user);
        // persistRN commits the user in its own transaction, so the asynchronous registration mail
        // can reload it. An error after this line no longer undoes the user.
        user = sessionContext.getBusinessObject(UserCont.class).persistRN(user);
        userRegistrationEmailCont.sendEmail(user);
        SistemConfig sc = ServerConfigCont.readOrSave("sistem", SistemConfig.class, SistemConfig.DEFAULT);
        if (sc.isUserNeedVerication()) {
            // The new user cannot log in yet: SessionServ.register only answers a message, but it
            // reads the session of this thread first, so one is bound here without a token.
            SessionManager.setUser(user);
        }
        return user;
    }

    /**
     * REQUIRES_NEW suspends the caller's transaction and commits this persist on return; it takes
     * effect only through the business proxy.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public User persistRN(User user) {
        em.persist(user);
        return user;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ROOT Y ADMIN">
    /**
     * Ensures the root user (name "root", correo "root@localhost"). Its password is the system
     * property alsalor.root.pass, else the environment variable ALSALOR_ROOT_PASS; when neither is
     * set a new root gets "root" and an existing one keeps its password.
     */
    public void createOrUpdateRoot() {
        // The system property is read first, and the environment variable only when the property
        // is blank.
        String pass = System.getProperty("alsalor.root.pass");
        if (isEmpty(pass)) {
            pass = System.getenv("ALSALOR_ROOT_PASS");
        }
        // A blank value from either source counts as not configured.
        if (isEmpty(pass)) {
            pass = null;
        }
        // The root flag is checked first, then the name "root", so a user named "root" without the
        // flag is promoted.
        User root = findUserRoot();
        if (root == null) {
            root = findName(ROOT_NAME);
        }
        if (root == null) {
            root = new User();
            root.setName(ROOT_NAME);
            root.setCorreo(ROOT_CORREO);
            root.setRoot(true);
            root.setPassword(pass != null ? pass : ROOT_DEFAULT_PASS);
            updateSearch(root);
            em.persist(root);
        } else {
            root.setRoot(true);
            // Without a configured password an existing root keeps its own.
            if (pass != null) {
                root.setPassword(pass);
            }
            // An existing root gets the default correo only when it has none.
            if (isEmpty(root.getCorreo())) {
                root.setCorreo(ROOT_CORREO);
            }
            updateSearch(root);
            em.merge(root);
        }
    }

    /**
     * Ensures the role "admin"; it is created empty because the permissions are registered later
     * (updateAdmin fills it).
     */
    public void createAdmin() {
        RolCont rolCont = CoreGlobal.injectEJB(RolCont.class);
        // The role is created empty here; updateAdmin fills its permissions.
        rolCont.createOrUpdate(new RolTran(ADMIN_ROL, new HashSet<>()));
    }

    /**
     * Gives the role "admin" every registered permission (PermissionList). Failures are only
     * logged.
     */
    public void updateAdmin() {
        try {
            RolCont rolCont = CoreGlobal.injectEJB(RolCont.class);
            // Passes the full PermissionList, so the role gets every registered permission at that
            // moment.
            rolCont.createOrUpdate(new RolTran(ADMIN_ROL, new HashSet<>(PermissionList.getPermissionsAsString())));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "No se pudo actualizar el rol admin", e);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="AUXILIARES">
    /**
     * The session user, loaded from the database; Ex when not logged in.
     */
    private User sessionUserEx() throws Ex {
        // Throws when nobody is logged in, so getUser below is not null. findEx then returns a
        // managed entity instead of the session copy.
        SessionManager.testUserLoggedIn();
        User me = SessionManager.getUser();
        return findEx(me.getId());
    }

    /**
     * Copies the changed data onto the session's user object when it is the same user.
     */
    private void refreshSessionUser(User user) {
        User me = SessionManager.getUser();
        // Skips when there is no session, when the session holds this very object, or when the ids
        // differ.
        if (me == null || me == user || !Objects.equals(me.getId(), user.getId())) {
            return;
        }
        // Only these five fields are copied onto the session object.
        me.setName(user.getName());
        me.setCorreo(user.getCorreo());
        me.setPassword(user.getPassword());
        me.setProfileImg(user.getProfileImg());
        me.setEmailstatus(user.getEmailstatus());
    }

    /**
     * Only a root user may change a root user.
     */
    private void testRootEditable(User user) throws Ex {
        if (user.isRoot()) {
            User me = SessionManager.getUser();
            // Without a session user the check passes, so work done outside a session may change
            // root.
            if (me != null && !me.isRoot()) {
                throw new Ex("No puedes modificar el usuario <b>root</b>.");
            }
        }
    }

    /**
     * Used where the stored user was already changed: any failure then rolls back, also one that a
     * caller in the same transaction catches (ExRollbackInterceptor covers only an Ex that leaves
     * the call that began the transaction).
     */
    private void rollback() {
        try {
            // setRollbackOnly throws IllegalStateException when no transaction is active; that
            // case is only logged.
            sessionContext.setRollbackOnly();
        } catch (IllegalStateException e) {
            logger.log(Level.WARNING, "No hay transacción para deshacer", e);
        }
    }

    private void testUnique(User found, Long id, String message) throws Ex {
        // e.g. a match with id 5 while updating user 5 passes, and while updating user 7 it
        // throws. On create id is null, so any match throws.
        if (found != null && !Objects.equals(found.getId(), id)) {
            throw new Ex(message);
        }
    }

    private void updateSearch(User user) {
        // The persona's names and document join the search text only when a persona is linked.
        if (user.getPersona() != null) {
            user.setSearch(SearchUtil.toStore(user.getName(), user.getCorreo(), user.getCuit(),
                    user.getPersona().getNombres(), user.getPersona().getApellido(), user.getPersona().getDocumento()));
        } else {
            user.setSearch(SearchUtil.toStore(user.getName(), user.getCorreo(), user.getCuit()));
        }
    }

    /**
     * Roles are sent to the ciudadano service by cuit, so users without one are skipped.
     */
    private void syncRoles(User user) {
        // A user without a cuit is never sent.
        if (!isEmpty(user.getCuit())) {
            ciudadanoCont.syncRoles(user);
        }
    }

    /**
     * Keeps UserGroup.users (the inverse side, also in the shared cache) in step with the user's
     * groups.
     */
    private void syncGroups(User user, Set<UserGroup> oldGroups) {
        // e.g. old groups {A, B} and new {B, C}: the user leaves A and joins C, and B is left
        // untouched thanks to the contains checks.
        for (UserGroup g : oldGroups) {
            if (!user.getUserGroups().contains(g)) {
                g.getUsers().remove(user);
            }
        }
        for (UserGroup g : user.getUserGroups()) {
            if (!g.getUsers().contains(user)) {
                g.getUsers().add(user);
            }
        }
    }

    private Set<Long> rolesId(User user) {
        // A null role set counts as empty, so comparing it with an empty set shows no change.
        if (user.getRoles() == null) {
            return new HashSet<>();
        }
        return user.getRoles().stream().map(Rol::getId).collect(Collectors.toSet());
    }

    /**
     * Only the digits; null when none remain.
     */
    private String digits(String value) {
        if (value == null) {
            return null;
        }
        // Every non-digit character is stripped, e.g. "20-12345678-9" becomes "20123456789" and
        // "--" becomes null.
        String res = value.replaceAll("[^\\d]", "");
        return res.isEmpty() ? null : res;
    }

    /**
     * 6 upper-case base-32 characters.
     */
    private String genCode() {
        // Takes the first six digits of a random number of up to 1000 bits written in base 32; the
        // digits 0-9 and a-v become 0-9 and A-V after upper-casing.
        return new BigInteger(1000, new SecureRandom()).toString(32).toUpperCase().substring(0, 6);
    }
    // </editor-fold>

}
