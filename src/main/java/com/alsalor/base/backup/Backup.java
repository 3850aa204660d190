/*
 * Schedules a recurring PostgreSQL backup through event-bus messages, and can also trigger one on
 * demand. scheduling reads the "backup" config, saving the defaults if it is absent. It asks
 * "cron.schedule.cancel" to drop any stored schedule id, then registers a cron job that publishes
 * the genJson payload to "backup.postgres". The id returned by that registration is saved back
 * into the config. backup sends the same payload straight to "backup.postgres". genJson merges the
 * backup and database configs into the job parameters.
 */
package com.alsalor.base.backup;

import com.alsalor.core.VertxUtil;
import com.alsalor.core.config.DataBaseConfig;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.ex.Ex;

import io.vertx.core.AsyncResult;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.File;

public class Backup {

    private static Logger logger = LoggerFactory.getLogger(Backup.class.getName());

    public static void scheduling(Vertx vertx) {
        try {
            BackupConfig config = ServerConfigCont.readOrSave("backup", BackupConfig.class, BackupConfig.DEFAULT);
            if (config.getScheduleId() != null && !config.getScheduleId().isEmpty()) {
                // The cancel reply is only logged on failure and is not awaited, so the new
                // schedule request below is sent without waiting for it.
                vertx.eventBus().request("cron.schedule.cancel", new JsonObject().put("message", config.getScheduleId()), (AsyncResult<Message<Object>> r) -> {
                    if (!r.succeeded()) {
                        VertxUtil.log("Error en backup", r.cause());
                    }
                });
            }
            DataBaseConfig dbc = ServerConfigCont.read("database", DataBaseConfig.class);
            // The old schedule has already been asked to cancel at this point, so a missing
            // database config leaves no job scheduled at all.
            if (dbc == null) {
                logger.error("No se pueden configurar backups porque no existe archivo backup.json");
                return;
            }
            // The message is built by genJson at registration time, so config edits reach the cron
            // job only after scheduling runs again.
            JsonObject json = new JsonObject()
                    .put("cron_expression", config.getSchedule())
                    .put("timezone_name", "America/Argentina/Buenos_Aires")
                    .put("address", "backup.postgres")
                    .put("repeat", true)
                    .put("message", genJson())
                    .put("action", "publish");
            vertx.eventBus().request("cron.schedule", json, (AsyncResult<Message<Object>> r) -> {
                if (r.succeeded()) {
                    // The reply body is taken as the schedule id and persisted, so the next
                    // scheduling call can cancel this job before creating another.
                    String key = (String) r.result().body();
                    config.setScheduleId(key);
                    try {
                        ServerConfigCont.save("backup", config);
                    } catch (Ex ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                } else {
                    VertxUtil.log("Error en cron", r.cause());
                }
            });

        } catch (Exception e) {
            // This catches the Ex thrown by readOrSave or genJson and only logs it, so callers
            // never see a scheduling failure.
            logger.error(e);
        }
    }

    public static void backup(Vertx vertx) throws Ex {
        // genJson runs before the request is sent, so a missing database config throws Ex to the
        // caller and no message is sent; a failed reply is only logged.
        vertx.eventBus().request("backup.postgres", genJson(), (AsyncResult<Message<Object>> r) -> {
            if (r.succeeded()) {
                System.out.print("Backup process finished");
            } else {
                VertxUtil.log("Error en backup", r.cause());
            }
        });
    }

    /**
     * With the default path "backup", the "path" entry becomes the absolute form of appFolder +
     * "/backup/", always ending in a slash.
     */
    public static JsonObject genJson() throws Ex {
        BackupConfig config = ServerConfigCont.readOrSave("backup", BackupConfig.class, BackupConfig.DEFAULT);
        DataBaseConfig dbc = ServerConfigCont.read("database", DataBaseConfig.class);
        if (dbc == null) {
            throw new Ex("No se puede realizar el backup porque no existe la configuración de la base de datos");
        }
        JsonObject json = new JsonObject()
                .put("user", dbc.getUser())
                .put("pass", dbc.getPass())
                .put("port", dbc.getPort())
                .put("db", dbc.getName())
                .put("host", dbc.getHost())
                .put("mode", "all")
                .put("path", new File(ServerConfigCont.appFolder() + "/" + config.getPath() + "/").getAbsolutePath() + "/")
                .put("fileCantMax", config.getFileCantMax())
                .put("excludeSchemas", config.getExcludeSchemas());
        return json;
    }
}
