/*
 * Bootstraps the base module in two phases. initfirst runs at servlet-context startup after
 * InitCore.initfirst, ensures the root and admin users exist, and defers an admin update to
 * VertxUtil's vertxlast hook. init runs once Vert.x is available; after InitCore.init succeeds it
 * registers microservice clients, applies the Liquibase changelog, prepares server configs and
 * installs the security, error-notification and action-log listeners, then completes the returned
 * future. initSecurityDefault registers a listener pair, and initNotificationError seeds the
 * error-notification account.
 */
package com.alsalor.base;

import ar.gob.misiones.direccion.departamento.DepartamentoRepo;
import ar.gob.misiones.direccion.localidad.LocalidadRepo;
import ar.gob.misiones.direccion.municipio.MunicipioRepo;
import ar.gob.misiones.direccion.pais.PaisRepo;
import ar.gob.misiones.direccion.provincia.ProvinciaRepo;
import ar.gob.misiones.template.Template;
import ar.gob.misiones.thumbnail.Thumbnail;

import com.alsalor.base.error.ErrorReportConfig;
import com.alsalor.base.logs.cont.ActionLogConfig;
import com.alsalor.base.logs.cont.ActionLogListener;
import com.alsalor.base.logs.cont.ErrorNotificationAccountCont;
import com.alsalor.base.logs.cont.NotificationAfterStoreError;
import com.alsalor.base.logs.tran.ErrorNotificationAccountTran;
import com.alsalor.base.security.cont.PassResetCont;
import com.alsalor.base.security.cont.UserCont;
import com.alsalor.base.security.extras.SecurityMDefault;
import com.alsalor.base.security.extras.SecurityMethodListenerImp;
import com.alsalor.core.AuditableEntity;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.InitCore;
import com.alsalor.core.InitLiquiBase;
import com.alsalor.core.VertxUtil;
import com.alsalor.core.config.CiudadanoConfig;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.config.SistemConfig;
import com.alsalor.core.ex.ErrorJavaLogCont;
import com.alsalor.core.extras.RequestContext;
import com.alsalor.core.security.SecurityM;
import com.alsalor.jconf.JConfUtils;
import com.alsalor.mailing.Mailing;
import com.alsalor.methodname.MethodNameFire;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import javax.servlet.ServletContextEvent;

public class InitBase {

    /**
     * Set only after the init steps finish, so a failed init leaves it false and a later call runs
     * the whole sequence again, while after success later calls complete at once.
     */
    private static boolean initialized = false;

    private static Logger logger = LoggerFactory.getLogger(InitBase.class.getName());

    public static void initfirst(ServletContextEvent sce) throws Exception {
        InitCore.initfirst(sce);
        RequestContext.initialize();
        final UserCont uCont = CoreGlobal.injectEJB(UserCont.class);
        uCont.createOrUpdateRoot();
        uCont.createAdmin();
        // The admin update is not run here but stored as a callback that VertxUtil invokes later
        // through vertxlast.
        VertxUtil.vertxlast = (v) -> {
            uCont.updateAdmin();
        };
    }

    public static Future<Void> init(Vertx vertx) {
        final Promise<Void> p = Promise.promise();
        if (!initialized) {
            System.out.print("Ejecutando init");
            // Everything below depends on the core being initialized; a core failure reaches the
            // returned future through onFailure without running any of it.
            InitCore.init(vertx).onSuccess(r -> {
                try {
                    // The ms block (an empty object when absent) gives each microservice entry the
                    // key its client is built with, and a client is still registered with a
                    // default key when its entry is missing.
                    final JsonObject ms = ServerConfigCont.readAsJson("ms", new JsonObject());
                    if (ms.containsKey("mailing")) {
                        VertxUtil.addMs(Mailing.class, new Mailing(ms.getJsonObject("mailing").getString("secret", "test"), vertx));
                    } else {
                        VertxUtil.addMs(Mailing.class, new Mailing("test", vertx));
                    }
                    if (ms.containsKey("thumbnail")) {
                        VertxUtil.addMs(Thumbnail.class, new Thumbnail(ms.getJsonObject("thumbnail").getString("secret", "test"), vertx));
                    } else {
                        VertxUtil.addMs(Thumbnail.class, new Thumbnail("test", vertx));
                    }
                    if (ms.containsKey("template")) {
                        VertxUtil.addMs(Template.class, new Template(ms.getJsonObject("template").getString("secret", "test"), vertx));
                    } else {
                        VertxUtil.addMs(Template.class, new Template("test", vertx));
                    }
                    // The five address repositories share the single direccion entry; the
                    // empty-object default lets a missing entry fall through to the default key
                    // instead of failing.
                    VertxUtil.addMs(PaisRepo.class, new PaisRepo(ms.getJsonObject("direccion", new JsonObject()).getString("secret", "test"), vertx));
                    VertxUtil.addMs(ProvinciaRepo.class, new ProvinciaRepo(ms.getJsonObject("direccion", new JsonObject()).getString("secret", "test"), vertx));
                    VertxUtil.addMs(DepartamentoRepo.class, new DepartamentoRepo(ms.getJsonObject("direccion", new JsonObject()).getString("secret", "test"), vertx));
                    VertxUtil.addMs(MunicipioRepo.class, new MunicipioRepo(ms.getJsonObject("direccion", new JsonObject()).getString("secret", "test"), vertx));
                    VertxUtil.addMs(LocalidadRepo.class, new LocalidadRepo(ms.getJsonObject("direccion", new JsonObject()).getString("secret", "test"), vertx));

                    InitLiquiBase.update(InitBase.class.getClassLoader(), "liquibase-base-4.0.0.xml");
                    // The mail and backup configs are dropped, and readOrSave is given defaults
                    // for the error report, action log and ciudadano configs; BaseFixCont reads
                    // syncRoles from the ciudadano one.
                    ServerConfigCont.remove("mail");
                    ServerConfigCont.remove("backup");
                    ServerConfigCont.readOrSave(ErrorReportConfig.FILENAME, ErrorReportConfig.class, ErrorReportConfig.DEFAULT);
                    ServerConfigCont.readOrSave("actionlog", ActionLogConfig.class, ActionLogConfig.DEFAULT_CONFIG);
                    ServerConfigCont.readOrSave("ciudadano", CiudadanoConfig.class, CiudadanoConfig.DEFAULT);
                    InitSecurity.initPermissions();
                    // Public permissions from the sistem config are added before a
                    // SecurityMDefault instance becomes SecurityM.smi.
                    SecurityMDefault.addPublicPermission(ServerConfigCont.read("sistem", SistemConfig.class).getPublicPermissions());

                    SecurityM.smi = new SecurityMDefault();
                    ErrorJavaLogCont.addListener(new NotificationAfterStoreError());
                    initNotificationError();
                    ActionLogListener actionLogListener = new ActionLogListener();
                    MethodNameFire.addMethodNameListenersAfter(actionLogListener);
                    PassResetCont.registerTimer(vertx);
                    initialized = true;
                    JConfUtils.Listeners.addCustomField(AuditableEntity.class, "createdByUser", new AuditableCreatedByUser());
                    p.complete();
                } catch (Exception e) {
                    logger.error("Error al inicializar base", e);
                    p.fail(e);
                }
            }).onFailure(t -> {
                p.fail(t);
            });

        } else {
            p.complete();
        }
        return p.future();
    }

    public static void initSecurityDefault() {
        // The same listener instance is registered to run both before and after MethodName
        // invocations.
        final SecurityMethodListenerImp securityMethodListenerBaseImp = new SecurityMethodListenerImp();
        MethodNameFire.addMethodNameListenersBefore(securityMethodListenerBaseImp);
        MethodNameFire.addMethodNameListenersAfter(securityMethodListenerBaseImp);
    }

    public static void initNotificationError() {
        final ErrorNotificationAccountCont accountCont
                = CoreGlobal.injectEJB(ErrorNotificationAccountCont.class);
        // Creation is skipped when the notification account already exists; if the count lookup
        // itself throws, the error is logged and creation is attempted anyway.
        try {
            if (accountCont.countByName("errores@notificaciones.example") > 0) {
                return;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        ErrorNotificationAccountTran tran = new ErrorNotificationAccountTran();
        tran.setAccount("errores@notificaciones.example");
        tran.setOnLocalRequest(false);
        // A failed create is only logged, so init continues even when the account cannot be
        // stored.
        try {
            accountCont.create(tran);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

}
