/*
 * Manages persons (Persona) and their link to a system user: creating, updating, deleting, setting
 * profile images, looking persons up by document or user, bulk-importing them from CSV and
 * fetching them from the external ciudadano service. Every write through PersonaTran follows one
 * pipeline: assign normalizes the transfer object, validate checks it and syncs the user's email,
 * build turns it into an entity, and the EntityManager persists or merges it. Persona and User are
 * linked both ways, so methods that change a person also keep the linked User's profile image,
 * email and cuit in step. CSV and service imports feed back into the same create pipeline.
 */
package com.alsalor.base.rrhh.cont;

import ar.gob.misiones.direccion.localidad.Localidad;
import ar.gob.misiones.direccion.localidad.LocalidadRepo;

import com.alsalor.base.contenido.cont.ContenidoCont;
import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.base.direccion.tran.DireccionTran;
import com.alsalor.base.rrhh.entities.EstadoCivil;
import com.alsalor.base.rrhh.entities.Persona;
import com.alsalor.base.rrhh.entities.Sexo;
import com.alsalor.base.rrhh.entities.TipoDoc;
import com.alsalor.base.rrhh.tran.CiudadanoFindTran;
import com.alsalor.base.rrhh.tran.ContactoTran;
import com.alsalor.base.rrhh.tran.PersonaProfileImgTran;
import com.alsalor.base.rrhh.tran.PersonaTran;
import com.alsalor.base.rrhh.tran.PersonaUserTran;
import com.alsalor.base.rrhh.validation.PersonaValidation;
import com.alsalor.base.security.cont.UserCont;
import com.alsalor.base.security.entities.User;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.SearchDTO;
import com.alsalor.core.VertxUtil;
import com.alsalor.core.config.CiudadanoConfig;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.config.SistemConfig;
import com.alsalor.core.ex.ErrorImportar;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.extras.ResponseImportar;
import com.alsalor.core.http.HttpRequest;
import com.alsalor.core.http.HttpRequestManagement;
import com.alsalor.core.http.HttpResponse;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.pagination.ResultPaginated;
import com.alsalor.core.security.GenericValidation;
import com.alsalor.core.session.SessionManager;
import com.alsalor.core.util.CsvUtil;
import com.alsalor.core.util.DateUtil;
import com.alsalor.methodname.MethodName;

import io.vertx.core.Future;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;

@Stateless
@LocalBean
public class PersonaCont
        extends GenericContTran<Persona, PersonaTran> {

    private static Logger logger = Logger.getLogger(PersonaCont.class.getName());

    /**
     * A single static validator shared by all bean instances; assign and validate delegate to it,
     * passing this controller so it can query persons.
     */
    public static GenericValidation validation
            = new PersonaValidation();
    /**
     * Used only by the PersonaUserTran paths, which save the user after the person has an id.
     */
    @EJB
    private UserCont userCont;
    /**
     * Used by profileImg to store an uploaded image and keep its id as the person's image
     * reference.
     */
    @EJB
    private ContenidoCont contenidoCont;

    @MethodName(name = "PERSONA_ADD")
    @Override
    public Persona create(PersonaTran tran) throws Exception {

        // Normalizing comes before validating, so the validator sees capitalized names and a cuit
        // without dots.
        assign(tran, Op.CREATE);
        validate(tran, Op.CREATE);
        // build runs here after validate has already built the entity once for the length checks.
        Persona persona = tran.build(Op.CREATE);
        em.persist(persona);
        return persona;
    }

    @MethodName(name = "PERSONA_UPD")
    @Override
    public Persona update(PersonaTran tran) throws Exception {

        assign(tran, Op.UPDATE);
        validate(tran, Op.UPDATE);
        Persona persona = tran.build(Op.UPDATE);
        em.merge(persona);
        // Unlike create, an update may change the cuit of a person that already has a user, so the
        // user's copy is synced here.
        updateUserCuit(persona);
        return persona;
    }

    @MethodName(name = "PERSONA_SEARCH")
    public ResultPaginated search(SearchDTO search) throws Exception {
        // Delegates to the inherited paginated search, passing the fixed key "search".
        return super.search(search, "search");
    }

    /**
     * Esta operacion se utiliza cuando el usuario debe ingresar los datos
     * de una persona si no los tiene al no asociarse la misma a un usuario.
     * 
     * Se managejaran tres casos:
     * 1) El usuario posee una persona con su perfil de usuario
     * 2) El usuario no posee una persona por lo que procede a crearla
     * 3) El usuario posee una persona sin relacionarla a su perfil, se 
     *      la carga por id y se asocia al usuario
     * 
     * @param tran
     * @return
     */
    @MethodName(name = "PERSONA_ME")
    public Persona updateMe(PersonaTran tran) throws Exception
    {
        User user = SessionManager.getUser();
        Persona persona = user.getPersona();
        // Which of the three documented cases applies depends first on whether the session user
        // already has a person, then on whether the request carries an id.
        if(user.getPersona() == null)
        {
            //La persona todavia no fue creada, se procede a crearla
            if(tran.getId() != null)//(3)
            {
                Persona me = findEx(tran.getId());
                // A person already linked to another user cannot be claimed, which keeps the
                // one-person-per-user link.
                if(me.getUser() != null)
                {
                    throw new Ex("La persona seleccionada ya posee otro usuario en el sistema.");
                }
                // update runs the full assign and validate pipeline before the link is set, so a
                // failing validation leaves the user unlinked.
                persona = update(tran);
                user.setPersona(persona);
                em.merge(user);
                persona.setUser(user);
                em.merge(persona);
                updateUserCuit(persona);
            }
            else//(2)
            {
                persona = create(tran);
                user.setPersona(persona);
                em.merge(user);
                // The person comes straight from create, so the user is set on it in memory, with
                // no separate merge in this branch.
                persona.setUser(user);
                updateUserCuit(persona);
            }
        }
        else// (1)
        {   
            // Objects.equals also rejects a request with no id when the user already has a person,
            // since a null id never equals the stored one.
            if(!Objects.equals(persona.getId(), tran.getId()))
                throw new Ex("El usuario ya posse una persona asociada, no se puede modificar la misma.");
            tran.setId(persona.getId());
            persona = update(tran);
            user.setPersona(persona);
            updateUserCuit(persona);
       
        }
        return persona;
    }

    /**
     * Realiza el borrado de datos de personas; si poseen usuario
     * a la vez tambien es eliminado, junto con su direccion y contacto.
     * 
     * @param removeTran
     * @return
     * @throws Exception 
     */
    @MethodName(name = "PERSONA_REM")
    @Override
    public Persona remove(RemoveTran removeTran) throws Exception {
        // Deletion is physical, not logical: the linked user, address and contact are removed
        // first, then the person itself.
        Persona persona = findEx(removeTran.getId());
        if (persona.getUser() != null) {
            User user = persona.getUser();
            em.remove(user);
        }
        if (persona.getDireccion() != null) {
            em.remove(persona.getDireccion());
        }
        if (persona.getContacto() != null) {
            em.remove(persona.getContacto());
        }
        em.remove(persona);
        return persona;
    }

    @MethodName(name = "PERSONA_USER_ADD")
    public Persona create(PersonaUserTran tran) throws IllegalAccessException, Exception {

        Persona persona;
        // With user data present, the person is persisted directly, which gives it an id before
        // the user is saved with personaId pointing at it.
        if (tran.getUser() != null && tran.getUser().isSet()) {
            assign(tran.getPersona(), Op.CREATE);
            validate(tran.getPersona(), Op.CREATE);
            persona = tran.getPersona().build(Op.CREATE);
            em.persist(persona);
            tran.getUser().setPersonaId(persona.getId());
            userCont.save(tran.getUser());
            updateUserCuit(persona);
        } else {
            // Without user data this is a plain person create through the standard pipeline.
            persona = this.create(tran.getPersona());
        }
        return persona;
    }

    @MethodName(name = "PERSONA_USER_UPD")
    public Persona update(PersonaUserTran tran) throws IllegalAccessException, Exception {
        Persona persona;
        // Mirrors the create variant: merge the person first, then save the user pointing at its
        // id and align the cuit.
        if (tran.getUser() != null && tran.getUser().isSet()) {
            assign(tran.getPersona(), Op.UPDATE);
            validate(tran.getPersona(), Op.UPDATE);
            persona = tran.getPersona().build(Op.UPDATE);
            em.merge(persona);
            tran.getUser().setPersonaId(persona.getId());
            userCont.save(tran.getUser());
            updateUserCuit(persona);
        } else {
            persona = this.update(tran.getPersona());
            // update(PersonaTran) has already run the same cuit sync; this call repeats it.
            updateUserCuit(persona);
        }
        return persona;
    }

    public Persona profileImg(PersonaProfileImgTran tran) throws Ex, IllegalAccessException, Exception {

        //Se requiere el id de la imagen o el contenido a guardar
        if (tran.getProfileImg() == null || tran.getProfileImg().isEmpty()) {
            if (tran.getProfileImgContenido() == null) {
                throw new Ex("No se recibio la imagen para el perfil");
            }
        }
        Persona persona = this.findEx(tran.getId());
        // An image id string takes priority; uploaded content is stored only when no id string was
        // sent.
        if (tran.getProfileImg() != null && !tran.getProfileImg().isEmpty()) {
            persona.setProfileImg(tran.getProfileImg());
        } else {
            Contenido contenido = contenidoCont.save(tran.getProfileImgContenido());
            // The stored content's id is kept as a string in profileImg, the same form as a
            // directly supplied image id.
            persona.setProfileImg(contenido.getId().toString());
        }
        if (persona.getUser() != null) {
            User u = persona.getUser();
            // The user's copy of the image is kept equal to the person's so both show the same
            // picture.
            u.setProfileImg(persona.getProfileImg());
            em.merge(u);
        }
        em.merge(persona);
        return persona;
    }

    private void assign(PersonaTran tran, Op op) throws Exception {
        // StringUtils.capitalize only uppercases the first character and passes null through, so
        // "pérez gómez" becomes "Pérez gómez".
        tran.setApellido(StringUtils.capitalize(tran.getApellido()));
        tran.setNombres(StringUtils.capitalize(tran.getNombres()));

        if (!isEmpty(tran.getCuit())) {
            //Se le remueven los puntos para evitar problemas con las validaciones.
            if (tran.getCuit().contains(".")) {
                // For example "20.1234.5" becomes "2012345"; a cuit without dots is left
                // unchanged.
                tran.setCuit(tran.getCuit().replace(".", ""));
            }
        }
        // tran.getMe() is read below only after this call has run.
        validation.assign(this, tran, op);
        //Si se recibe una imagen de perfil se asigna a la persona y a su usuario
        if (tran.getProfileImg() != null && !tran.getProfileImg().isEmpty()) {
            tran.getMe().setProfileImg(tran.getProfileImg());
            if (tran.getMe().getUser() != null) {
                // The inner check repeats the outer one on the value just copied, so the user is
                // merged whenever a non-empty image was sent and the person has a user.
                if (tran.getMe().getProfileImg() != null && !tran.getMe().getProfileImg().isEmpty()) {
                    User u = tran.getMe().getUser();
                    u.setProfileImg(tran.getMe().getProfileImg());
                    em.merge(u);
                }
            }
        }
    }

    /**
     * Public and not read-only: on UPDATE it may also merge the linked user's email.
     */
    public void validate(PersonaTran tran, Op op) throws Exception {
        validation.validate(this, tran, op);
        // Builds a throwaway entity for the length checks, so each create or update calls build
        // twice.
        maxLength(tran.build(op));
        if (Op.UPDATE.equals(op)) {
            if (tran.getMe().getUser() != null && tran.getMe().getContacto() != null && tran.getMe().getContacto().getCorreo() != null) {
                // A blank contact email never overwrites the user's email; only a non-blank one is
                // copied.
                if (!tran.getMe().getContacto().getCorreo().trim().isEmpty()) {
                    // Se mantiene actualizado el correo del usuario.
                    tran.getMe().getUser().setCorreo(tran.getMe().getContacto().getCorreo());
                    em.merge(tran.getMe().getUser());
                }
            }
        }
       
    }

    private void updateUserCuit(Persona persona) {
        // Syncs only when the person has a cuit and a user, and only when they differ, so an
        // unchanged cuit causes no extra merge.
        if (!isEmpty(persona.getCuit()) && !isEmpty(persona.getUser())) {
            if (!persona.getCuit().equals(persona.getUser().getCuit())) {
                //Deberia lanzar un aviso a la persona.
                persona.getUser().setCuit(persona.getCuit());
                em.merge(persona.getUser());
            }
        }
    }

    public Persona findDocumento(String documento) throws Exception {
        // Runs inside the caller's transaction, so it can see persons the caller has persisted but
        // not yet committed.
        Query q = em.createNamedQuery("Persona.find.documento");
        q.setParameter("documento", documento);
        return (Persona) singleResult(q);
    }

    /**
     * Same query as findDocumento, but run in its own new transaction, with the caller's
     * transaction suspended during the lookup.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Persona findDocumentoRN(String documento) throws Exception {
        Query q = em.createNamedQuery("Persona.find.documento");
        q.setParameter("documento", documento);
        return (Persona) singleResult(q);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Persona findTipoDocumento(TipoDoc tipo, String documento) throws Exception {
        // Matches on both document number and document type, so the same number under different
        // types is told apart.
        Query q = em.createNamedQuery("Persona.find.documento&tipo");
        q.setParameter("documento", documento);
        q.setParameter("tipo", tipo);
        return (Persona) singleResult(q);
    }

    //Significa que va a ejecutar su propia transaccion
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Persona findUser(User user) throws Exception {
        Query q = em.createNamedQuery("Persona.find.user");
        q.setParameter("user", user);
        return (Persona) singleResult(q);
    }

    /**
     * Returns the list the named query "Persona.find.userNull" produces, used unpaginated.
     */
    public List<Persona> findWithoutUser() {
        Query q = em.createNamedQuery("Persona.find.userNull");
        return q.getResultList();
    }

    /**
     * The CSV text is decoded as UTF-8 before parsing.
     */
    public ResponseImportar importar(byte[] bytes) throws Exception {
        String csv = new String(bytes, StandardCharsets.UTF_8);
        List<List<String>> filas =  CsvUtil.convertToList(csv, true);

        // A malformed date, sex or civil status throws here and aborts the whole import before any
        // row is created.
        List<PersonaTran> trans = getTransFromList(filas);
        List<ErrorImportar> errores = new LinkedList<>();
        Integer registrosImportados = 0;
        for (PersonaTran tran : trans) {
            // Each row is created separately; a failing row becomes an ErrorImportar with its
            // message and the loop goes on, so three good rows and one bad one give a count of 3
            // and one error.
            try {
                // Called directly on this instance, not through the container's bean reference.
                PersonaCont.this.create(tran);
                registrosImportados++;
            } catch (Exception ex) {
               errores.add(new ErrorImportar(tran,ex.getMessage()));
            }
        }
        ResponseImportar response = new ResponseImportar(registrosImportados, errores);
        return response;
    }

    public List<PersonaTran> getTransFromList(List<List<String>> filas) throws Ex {
        List<PersonaTran> trans = new LinkedList<>();
                for (List<String> list : filas) {
            // Rows with fewer than five columns (names, surname, type, number, birth date) are
            // skipped silently.
            if (list.size() < 5) {
                continue;
            }
            PersonaTran personaTran = new PersonaTran();
            personaTran.setNombres(list.get(0));
            personaTran.setApellido(list.get(1));
            //Tipo de documento y documento
            if (!list.get(2).trim().isEmpty()) {
                try {

                    // An unknown document type does not fail the row; it falls back to DNI, the
                    // same as an empty column.
                    personaTran.setTipoDoc(TipoDoc.valueOf(list.get(2)));
                } catch (Exception e) {
                    personaTran.setTipoDoc(TipoDoc.DNI);
                }
            } else {
                personaTran.setTipoDoc(TipoDoc.DNI);
            }
            personaTran.setDocumento(list.get(3));
            //fecha de nacimiento
            if (!list.get(4).trim().isEmpty()) {
                try {
                    personaTran.setFechaNac(DateUtil.strToDate(list.get(4)));

                } catch (Exception e) {
                    // Unlike document type, bad birth dates, sex and civil status are not
                    // defaulted but throw, ending the parse.
                    throw new Ex("La fecha de nacimiento ingresada no es correcta" + list.get(4), e, false);
                }
            }
            if (list.size() >= 6) {
                if (!list.get(5).trim().isEmpty()) {
                    try {
                        personaTran.setSexo(Sexo.valueOf(list.get(5)));
                    } catch (Exception e) {
                        throw new Ex("El sexo ingresado no es correcto" + list.get(5), e);
                    }
                }
            }
            if (list.size() >= 7) {
                if (!list.get(6).trim().isEmpty()) {
                    try {
                        personaTran.setEstadoCivil(EstadoCivil.valueOf(list.get(6)));
                    } catch (Exception e) {
                        throw new Ex("El estado civil ingresado no es correcto" + list.get(6), e);
                    }
                }
            }
            // A contact is built only when column 8 holds an email; the phone columns alone do not
            // create one.
            if (list.size() >= 8) {
                if (list.get(7) != null && !list.get(7).isEmpty()) {
                    ContactoTran contactoTran = new ContactoTran();
                    contactoTran.setCorreo(list.get(7));
                    contactoTran.setTel1((list.size() >= 9) ? list.get(8) : null);
                    contactoTran.setTel2((list.size() >= 10) ? list.get(9) : null);
                    personaTran.setContacto(contactoTran);
                }
            }
            //Direccion
            if (list.size() >= 11) {
                //Localidad, por codigo postal
                Localidad localidad = null;
                // The locality is looked up by postal code from column 11.
                if (!isEmpty(list.get(10))) {
                    try {
                        LocalidadRepo localidadRepo = VertxUtil.getMs(LocalidadRepo.class);
                        Future<Localidad> f = localidadRepo.findCodigoPostal(list.get(10));
                        // Blocks until the asynchronous locality lookup finishes, so result() is
                        // read only after completion.
                        VertxUtil.wait(f);
                        if (f.result() == null) {
                            throw new Ex("No se encontró la localidad seleccionada");
                        }
                        localidad = f.result();

                    } catch (Exception ex) {
                        // Lookup failures, including a postal code with no match, are only logged;
                        // the row is still imported, without an address.
                        Logger.getLogger(PersonaCont.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                if (localidad != null) {
                    DireccionTran direccionTran = new DireccionTran();
                    direccionTran.setLocalidadId(localidad.getId());
                    direccionTran.setBarrio((list.size() >= 12) ? list.get(11) : "");
                    direccionTran.setCalle((list.size() >= 13) ? list.get(12) : "");
                    // Non-numeric heights become null rather than failing, so "12" gives 12 while
                    // "12b" or an empty cell gives null; floor in column 15 is handled the same
                    // way.
                    direccionTran.setAltura((list.size() >= 14) ? (StringUtils.isNumeric(list.get(13).trim()) ? Integer.valueOf(list.get(13).trim()) : null) : null);
                    direccionTran.setPiso((list.size() >= 15) ? (StringUtils.isNumeric(list.get(14).trim()) ? Integer.valueOf(list.get(14).trim()) : null) : null);
                    direccionTran.setDepto((list.size() >= 16) ? list.get(15) : "");
                    personaTran.setDireccion(direccionTran);
                }
            }

            trans.add(personaTran);
        }
        return trans;
    }

    /**
     * Parses the CSV into transfer objects exactly as importar does, without persisting anything.
     */
    public List<PersonaTran> getTrans(byte[] bytes) throws Exception {
        String csv = new String(bytes, StandardCharsets.UTF_8);
        List<List<String>> filas =  CsvUtil.convertToList(csv, true);
        return  getTransFromList(filas);

    }

    /**
     *
     * @param eltebexId Es el identificador de cada ciudadano registrado en la
     * plataforma de ciudadano. Se pasa por post hacia dicho servicio para
     * obtener los datos del mismo.
     * 
     * @return
     * @throws Exception 
     */
    public Persona findCiudadano(String eltebexId) throws Ex,Exception{
        // Service settings are read from stored config, and readOrSave is given defaults for when
        // none exist.
        CiudadanoConfig ciudadanoConfig = ServerConfigCont
                .readOrSave("ciudadano", CiudadanoConfig.class, CiudadanoConfig.DEFAULT);
        SistemConfig sc = ServerConfigCont
                .readOrSave("sistem", SistemConfig.class, SistemConfig.DEFAULT);
        // Names the person and contact attributes sent to the service along with the request.
        String jconf = "{'attrs':['nombres','apellido','nombreCompleto','fechaNac','sexo','estadoCivil','tipoDoc','documento','user.cuit','deletedAt','cuit'],'contacto':{'attrs':['correo','tel1','tel2']}}";
        CiudadanoFindTran tran = new CiudadanoFindTran(
                ciudadanoConfig.getCiudadano_app_id(), 
                ciudadanoConfig.getCiudadano_secret(),
                eltebexId, 
                jconf
        );
        // The checks run before any request is made, so missing config never reaches the network.
        emptyEx(tran.getSecret(), "Clave secreta de la app no existe, contáctese con un administrador");
        emptyEx(tran.getAppId(), "AppId no existe, contáctese con un administrador");
        emptyEx(tran.getEltebex(), "EltebexId no existe, contáctese con un administrador");
        emptyEx(ciudadanoConfig.getCiudadano_service_url(), "No pudimos conectarnos contra ciudadano para validar sus datos, contáctese con un administrador.");
        // "ciudadano" is appended as is, so the configured base URL must end with its path
        // separator, for example "/api/" becomes "/api/ciudadano".
        String url = ciudadanoConfig.getCiudadano_service_url().concat("ciudadano");

        HttpRequest httpRequest = new HttpRequest(url, HttpRequest.HttpMethod.POST);
        httpRequest.addHeaderParam("Content-Type", "application/json");
        httpRequest.addContent(tran);
        HttpResponse response = HttpRequestManagement.send(httpRequest);
        // Only 2xx responses are parsed; any other status ends in the null at the bottom.
        if (response.getCode() >= 200 && response.getCode() < 300) {
            PersonaTran personaTran = CoreGlobal.gson.fromJson(response.getResponse(), PersonaTran.class);
            // As in the CSV import, a missing document type defaults to DNI.
            if(isEmpty(personaTran.getTipoDoc())){
                personaTran.setTipoDoc(TipoDoc.DNI);
            }
            if(!isEmpty(personaTran.getDocumento())){
                Persona existente = findDocumento(personaTran.getDocumento());
                // An existing person with that document but no user is returned instead of
                // creating a duplicate; one that already has a user falls through to create, where
                // validation decides.
                if(existente != null && existente.getUser() == null){
                    return existente;
                }
            }
            // The service data goes through the full create pipeline, so validation errors surface
            // as exceptions here.
            return this.create(personaTran);
            
            
        }
        // A non-2xx response yields null rather than an exception, so callers must check for null.
        return null;
    }

}
