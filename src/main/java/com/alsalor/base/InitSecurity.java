/*
 * Builds the permission catalogue. initPermissions first assembles ten PermissionGroup objects,
 * each from a group key in PermissionsBase.Groups and a display title. It chains PermissionObj
 * entries onto each group, keyed by constants from MethodNameBase and PermissionsBase or by string
 * literals. Each entry pairs a key with an entity class and a stock PermissionAction (LIST, ADD,
 * UPD, REM, DIS, ENA), with a description, or with a custom action built from the key, a
 * past-tense phrase and an imperative label. Only after every group is built does the method hand
 * them to PermissionList: all ten are added, and four (notifications, logs, tasks, server config)
 * also go to addHideGestor.
 */
package com.alsalor.base;

import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.base.contenido.entities.ContenidoList;
import com.alsalor.base.direccion.entities.Direccion;
import com.alsalor.base.logs.entities.ActionLog;
import com.alsalor.base.logs.entities.ErrorNotificationAccount;
import com.alsalor.base.logs.entities.ErrorNotificationCase;
import com.alsalor.base.rrhh.entities.Persona;
import com.alsalor.base.security.entities.Permission;
import com.alsalor.base.security.entities.PermissionAction;
import com.alsalor.base.security.entities.PermissionGroup;
import com.alsalor.base.security.entities.PermissionList;
import com.alsalor.base.security.entities.PermissionObj;
import com.alsalor.base.security.entities.Rol;
import com.alsalor.base.security.entities.User;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.log.ErrorJavaLog;
import com.alsalor.core.log.RequestLog;
import com.alsalor.core.task.Task;

/**
 * Holds no state of its own; its single static method passes everything it builds to
 * PermissionList's static methods, so what gets registered depends only on the constants and
 * literals read here.
 */
public class InitSecurity {

    /**
     * Declares Ex, so callers must catch or rethrow it. If a build call throws, nothing has been
     * registered yet, because all PermissionList calls come after every group is built; if a
     * PermissionList call throws, the groups added before it stay added.
     */
    public static void initPermissions() throws Ex {
        // The only entry uses the literal "DIRECCION_GENSTR", which is the same text as
        // MethodNameBase.DIRECCION_GENSTR, both as entry key and as action key; changing the
        // constant's value would not move this entry.
        PermissionGroup grupo_direccion = PermissionGroup
                .build(PermissionsBase.Groups.GESTION_DIRECCION, "Gestión de direcciones")
                .addPermiso(PermissionObj.build("DIRECCION_GENSTR", Direccion.class, PermissionAction.build("DIRECCION_GENSTR", "generó los nombres de direcciones", "Generar los nombres de las direcciones en DB")));

        // Entries use three build shapes: key plus custom action, key plus description only
        // (USER_PROFILEIMG, USER_CHANGE_PASS_ME, which carry no PermissionAction), and none binds
        // an entity class. Changing the password of any account is registered in the security
        // group instead, as USER_CHANGE_PASS_ANY.
        PermissionGroup grupo_perfil = PermissionGroup
                .build(PermissionsBase.Groups.GESTION_PERFIL, "Gestión de perfil de usuario")
                .addPermiso(PermissionObj.build("USER_CHANGE_PROFILE", PermissionAction.build(MethodNameBase.USER_CHANGE_PROFILE, "cambió datos del perfil", "Cambiar datos del perfil")))
                .addPermiso(PermissionObj.build(MethodNameBase.USER_PROFILEIMG, "Cambiar url de imagen del perfil del usuario"))
                .addPermiso(PermissionObj.build(MethodNameBase.USER_PROFILEIMG_CONTENIDO, PermissionAction.build(MethodNameBase.USER_PROFILEIMG_CONTENIDO, "Subió imagen al perfil del usuario", "Agregar imagen al perfil del usuario")))
                .addPermiso(PermissionObj.build(MethodNameBase.USER_CHANGE_PASS_ME, "Cambiar contraseña de la cuenta"));

        // Mixes CRUD entries bound to Persona (LIST, ADD, UPD, REM) with custom actions for
        // search, self-update and the combined persona-plus-user add and update. The list key is
        // the literal "PERSONA_LIST", equal to PermissionsBase.PERSONA_LIST, and the group key
        // constant GESTION_PERSONAS holds "GESTION_PERSONA".
        PermissionGroup grupo_persona = PermissionGroup
                .build(PermissionsBase.Groups.GESTION_PERSONAS, "Gestión de personas")
                .addPermiso(PermissionObj.build("PERSONA_LIST", Persona.class, PermissionAction.LIST))
                .addPermiso(PermissionObj.build(MethodNameBase.PERSONA_SEARCH, PermissionAction.build(MethodNameBase.PERSONA_SEARCH, "buscó personas", "Buscar personas")))
                .addPermiso(PermissionObj.build(MethodNameBase.PERSONA_ADD, Persona.class, PermissionAction.ADD))
                .addPermiso(PermissionObj.build(MethodNameBase.PERSONA_ME, PermissionAction.build(MethodNameBase.PERSONA_ME, "actualizó sus datos", "Actualizar mis datos")))
                .addPermiso(PermissionObj.build(MethodNameBase.PERSONA_UPD, Persona.class, PermissionAction.UPD))
                .addPermiso(PermissionObj.build(MethodNameBase.PERSONA_REM, Persona.class, PermissionAction.REM))
                .addPermiso(PermissionObj.build(MethodNameBase.PERSONA_USER_ADD, PermissionAction.build(MethodNameBase.PERSONA_USER_ADD, "agregó la persona", "Agregar persona y usuario")))
                .addPermiso(PermissionObj.build(MethodNameBase.PERSONA_USER_UPD, PermissionAction.build(MethodNameBase.PERSONA_USER_UPD, "actualizó la persona", "Actualizar persona y usuario")));

        // Fifteen entries covering users, roles, the permission list and user groups.
        // USER_PASSWORD, USER_SEARCH, USER_CHANGE_PASS_ANY and the two USER_CM keys use the
        // four-argument form, with both a description and a custom action. "ROL_LIST" is a literal
        // equal to PermissionsBase.ROL_LIST.
        PermissionGroup grupo_seguridad = PermissionGroup
                .build(PermissionsBase.Groups.GESTION_SEGURIDAD, "Gestión de seguridad")
                .addPermiso(PermissionObj.build(PermissionsBase.USERGROUP_LIST, PermissionAction.build(PermissionsBase.USERGROUP_LIST, "list\u00f3 grupos de permisos", "Listar grupos de permisos")))
                .addPermiso(PermissionObj.build(PermissionsBase.USER_LIST, User.class, PermissionAction.LIST))
                .addPermiso(PermissionObj.build(PermissionsBase.USER_PASSWORD, "Ver password de usuario", PermissionAction.build(PermissionsBase.USER_PASSWORD, "Se vio la contraseña de un usuario", "Usuario password")))
                .addPermiso(PermissionObj.build(MethodNameBase.USER_ADD, User.class, PermissionAction.ADD))
                .addPermiso(PermissionObj.build(MethodNameBase.USER_UPD, User.class, PermissionAction.UPD))
                .addPermiso(PermissionObj.build(MethodNameBase.USER_REM, User.class, PermissionAction.REM))
                .addPermiso(PermissionObj.build(MethodNameBase.USER_SEARCH, "Usuario Search", PermissionAction.build(MethodNameBase.USER_SEARCH, "Se busco un usuario", "Usuario Search")))
                .addPermiso(PermissionObj.build(MethodNameBase.USER_CHANGE_PASS_ANY, "Cambiar contraseña de cualquier cuenta", PermissionAction.build(MethodNameBase.USER_CHANGE_PASS_ANY, "Cambió contraseña", "Cambiar contraseña de cualquier cuenta")))
                .addPermiso(PermissionObj.build("ROL_LIST", Rol.class, PermissionAction.LIST))
                .addPermiso(PermissionObj.build(MethodNameBase.ROL_ADD, Rol.class, PermissionAction.ADD))
                .addPermiso(PermissionObj.build(MethodNameBase.ROL_UPD, Rol.class, PermissionAction.UPD))
                .addPermiso(PermissionObj.build(MethodNameBase.ROL_REM, Rol.class, PermissionAction.REM))
                .addPermiso(PermissionObj.build(PermissionsBase.PERMISSION_LIST, Permission.class, PermissionAction.LIST))
                .addPermiso(PermissionObj.build(MethodNameBase.USER_CM_ADD, "Crear usuarios de ciudadano misiones", PermissionAction.build(MethodNameBase.USER_CM_ADD, "Creó usuario de ciudadano misiones", "Crear usuarios de ciudadano misiones")))
                .addPermiso(PermissionObj.build(MethodNameBase.USER_CM_UPD, "Modificar usuarios de ciudadano misiones", PermissionAction.build(MethodNameBase.USER_CM_UPD, "Se modificó usuario de ciudadano misiones", "Modificar usuarios de ciudadano misiones")));

        // Every CRUD entry binds Contenido, except CONTENIDO_LIST_REM, which binds ContenidoList
        // with REM. Deleting the physical file, regenerating thumbnails and searching get custom
        // actions with descriptions instead of a class.
        PermissionGroup grupo_contenido = PermissionGroup
                .build(PermissionsBase.Groups.GESTION_CONTENIDO, "Gestión de contenidos")
                .addPermiso(PermissionObj.build(PermissionsBase.CONTENIDO_LIST, Contenido.class, PermissionAction.LIST))
                .addPermiso(PermissionObj.build(MethodNameBase.CONTENIDO_ADD, Contenido.class, PermissionAction.ADD))
                .addPermiso(PermissionObj.build(MethodNameBase.CONTENIDO_UPD, Contenido.class, PermissionAction.UPD))
                .addPermiso(PermissionObj.build(MethodNameBase.CONTENIDO_REM, Contenido.class, PermissionAction.REM))
                .addPermiso(PermissionObj.build(MethodNameBase.CONTENIDO_LIST_REM, ContenidoList.class, PermissionAction.REM))
                .addPermiso(PermissionObj.build(MethodNameBase.CONTENIDO_FISICO_REM, "Eliminar archivo fisico", PermissionAction.build(MethodNameBase.CONTENIDO_FISICO_REM, "Eliminó archivo fisico", "Eliminar archivo fisico")))
                .addPermiso(PermissionObj.build(MethodNameBase.CONTENIDO_REGENERATE_THUMBNAILS, "Regenerar thumbnails", PermissionAction.build(MethodNameBase.CONTENIDO_REGENERATE_THUMBNAILS, "Se regeneraron los thumbnails", "Regenerar thumbnails")))
                .addPermiso(PermissionObj.build(MethodNameBase.CONTENIDO_SEARCH, "Contenido search", PermissionAction.build(MethodNameBase.CONTENIDO_SEARCH, "Se busco un contenido ", "Contenido search")));

        // Keys here are literals with no constant in MethodNameBase or PermissionsBase, so they
        // must be matched exactly as written (CORE_DISABLE, CORE_ENABLED). This is the only group
        // that uses the DIS and ENA stock actions.
        PermissionGroup grupo_eliminacion = PermissionGroup.
                build(PermissionsBase.Groups.ELIMINACION_LOGICA, "Gestión de papelera")
                .addPermiso(PermissionObj.build("CORE_LOGICAL_REMOVE_LIST", "Listar elementos", PermissionAction.LIST))
                .addPermiso(PermissionObj.build("CORE_DISABLE", PermissionAction.DIS))
                .addPermiso(PermissionObj.build("CORE_ENABLED", PermissionAction.ENA));

        // ErrorJavaLog and RequestLog from the core package get literal keys, while ActionLog uses
        // PermissionsBase.ACTION_LOG_LIST; that constant is what lets the remHideGestor call below
        // name the action-log listing on its own.
        PermissionGroup grupo_logs = PermissionGroup
                .build(PermissionsBase.Groups.GESTION_LOGS, "Gestion de logs")
                .addPermiso(PermissionObj.build("CORE_ERROR_JAVA_LOG_LIST", ErrorJavaLog.class, PermissionAction.LIST))
                .addPermiso(PermissionObj.build("CORE_ERROR_JAVA_LOG_REM", ErrorJavaLog.class, PermissionAction.REM))
                .addPermiso(PermissionObj.build("CORE_ERROR_JAVA_LOG_GENERROR", "Generar error en el backend", PermissionAction.build("CORE_ERROR_JAVA_LOG_GENERROR", "Generó error en el backend", "Generar error en el backend")))
                .addPermiso(PermissionObj.build("CORE_REQUEST_LOG_LIST", RequestLog.class, PermissionAction.LIST))
                .addPermiso(PermissionObj.build("CORE_REQUEST_LOG_REM", RequestLog.class, PermissionAction.REM))
                .addPermiso(PermissionObj.build(PermissionsBase.ACTION_LOG_LIST, ActionLog.class, PermissionAction.LIST));

        // ADD, UPD and REM bind the Task class, but the list entry gives the description "Listar
        // tareas" instead, so CORE_TASK_LIST carries text rather than an entity type.
        PermissionGroup grupo_tareas = PermissionGroup
                .build(PermissionsBase.Groups.GESTION_TASK, "Gestion de tareas")
                .addPermiso(PermissionObj.build("CORE_TASK_LIST", "Listar tareas", PermissionAction.LIST))
                .addPermiso(PermissionObj.build("CORE_TASK_ADD", Task.class, PermissionAction.ADD))
                .addPermiso(PermissionObj.build("CORE_TASK_UPD", Task.class, PermissionAction.UPD))
                .addPermiso(PermissionObj.build("CORE_TASK_REM", Task.class, PermissionAction.REM));

        // Two parallel CRUD sets, one on ErrorNotificationAccount and one on
        // ErrorNotificationCase. The list keys come from PermissionsBase and the add/update/remove
        // keys from MethodNameBase, which matches how those two classes split the constants.
        PermissionGroup grupo_notificaciones = PermissionGroup
                .build(PermissionsBase.Groups.GESTION_NOTIFICACION_ERROR, "Gestión de notificaciones de errores")
                .addPermiso(PermissionObj.build(PermissionsBase.NOTIFICATION_ERROR_ACCOUNT_LIST, ErrorNotificationAccount.class, PermissionAction.LIST))
                .addPermiso(PermissionObj.build(MethodNameBase.NOTIFICATION_ERROR_ACCOUNT_ADD, ErrorNotificationAccount.class, PermissionAction.ADD))
                .addPermiso(PermissionObj.build(MethodNameBase.NOTIFICATION_ERROR_ACCOUNT_UPD, ErrorNotificationAccount.class, PermissionAction.UPD))
                .addPermiso(PermissionObj.build(MethodNameBase.NOTIFICATION_ERROR_ACCOUNT_REM, ErrorNotificationAccount.class, PermissionAction.REM))
                .addPermiso(PermissionObj.build(PermissionsBase.NOTIFICATION_ERROR_CASE_LIST, ErrorNotificationCase.class, PermissionAction.LIST))
                .addPermiso(PermissionObj.build(MethodNameBase.NOTIFICATION_ERROR_CASE_ADD, ErrorNotificationCase.class, PermissionAction.ADD))
                .addPermiso(PermissionObj.build(MethodNameBase.NOTIFICATION_ERROR_CASE_UPD, ErrorNotificationCase.class, PermissionAction.UPD))
                .addPermiso(PermissionObj.build(MethodNameBase.NOTIFICATION_ERROR_CASE_REM, ErrorNotificationCase.class, PermissionAction.REM));

        // Every entry is described by text, and none is bound to a class. Listing files and
        // reading a file both reuse the stock LIST action and saving reuses UPD; only cache
        // cleaning gets a custom action.
        PermissionGroup serverconfig = PermissionGroup
                .build(PermissionsBase.Groups.SERVERCONFIG, "ServerConfig")
                .addPermiso(PermissionObj.build("CORE_SERVER_CONFIG_LIST", "Listar ServerConfigs", PermissionAction.LIST))
                .addPermiso(PermissionObj.build("CORE_SERVERCONFIG_CACHECLEAN", "ServerConfig limpiar cache",
                        PermissionAction.build("CORE_SERVERCONFIG_CACHECLEAN", "Se limpio la cache del serverconfig", "limpiar la cache del serverconfig")))
                .addPermiso(PermissionObj.build("CORE_SERVERCONFIG_FILE_LIST", "ServerConfig listar archivos", PermissionAction.LIST))
                .addPermiso(PermissionObj.build("CORE_SERVERCONFIG_FILE_READ", "ServerConfig leer archivo", PermissionAction.LIST))
                .addPermiso(PermissionObj.build("CORE_SERVERCONFIG_SAVE", "ServerConfig guardar archivo", PermissionAction.UPD));

        // Registration order differs from build order: the profile group is built second but added
        // fifth. These six groups are only added and are never passed to addHideGestor.
        PermissionList.add(grupo_direccion);
        PermissionList.add(grupo_persona);
        PermissionList.add(grupo_seguridad);
        PermissionList.add(grupo_eliminacion);
        PermissionList.add(grupo_perfil);
        PermissionList.add(grupo_contenido);

        // From here on, each group goes to addHideGestor right after its own add call, so the hide
        // step always receives a group that was just added.
        PermissionList.add(grupo_notificaciones);
        PermissionList.addHideGestor(grupo_notificaciones);
        PermissionList.add(grupo_logs);
        PermissionList.addHideGestor(grupo_logs);
        // Names a single key, ACTION_LOG_LIST, out of grupo_logs. It is placed after
        // addHideGestor(grupo_logs), so it acts once that group has gone through the hide step;
        // moving it earlier changes the order in which PermissionList receives these calls.
        PermissionList.remHideGestor(PermissionsBase.ACTION_LOG_LIST);
        PermissionList.add(grupo_tareas);
        PermissionList.addHideGestor(grupo_tareas);

        // The last group registered; like the three groups before it, it goes through both add and
        // addHideGestor.
        PermissionList.add(serverconfig);
        PermissionList.addHideGestor(serverconfig);
    }
}
