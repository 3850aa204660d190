/*
 * Schedules and starts database backups over the Vert.x event bus. genJson builds the backup
 * request from the stored "backup" and "database" configurations. scheduling cancels the
 * previously saved cron schedule, registers a repeating one that publishes that request to
 * "backup.postgres", and saves the returned id so the next run can cancel it. backup sends the
 * same request once.
 */
package com.alsalor.base.backup;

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

/** Control de la aplicación de backups. */
public class BackupCont {

  private static Logger logger = LoggerFactory.getLogger(BackupCont.class.getName());

  /**
   * Agendamiento de backups segun lo configurado en el json "backup".
   */
  public static void scheduling(Vertx vertx) {
    try {
      BackupConfig config = ServerConfigCont.readOrSave("backup", BackupConfig.class, BackupConfig.DEFAULT);
      // A null or empty id means no earlier schedule was saved. Cancellation is not awaited, and a
      // failure is only logged, so the new schedule is registered regardless.
      if (config.getScheduleId() != null && !config.getScheduleId().isEmpty()) {
        // Cancelo el viejo schedule.
        vertx.eventBus().request("cron.schedule.cancel",
            new JsonObject().put("message", config.getScheduleId()), (AsyncResult<Message<Object>> ar) -> {
              if (!ar.succeeded()) {
                logger.error(ar.cause().getMessage(), ar.cause());
              }
            });
      }
      DataBaseConfig dbc = ServerConfigCont.read("database", DataBaseConfig.class);
      // Returning here skips registration even though the cancel request above has already been
      // sent.
      if (dbc == null) {
        logger.error("No se pueden configurar backups porque no existe archivo backup.json");
        return;
      }

      JsonObject json = new JsonObject()
          .put("cron_expression", config.getSchedule())
          .put("timezone_name", "America/Argentina/Buenos_Aires")
          .put("address", "backup.postgres")
          .put("repeat", true)
          .put("message", genJson())
          .put("action", "publish");

      vertx.eventBus().request("cron.schedule", json, (AsyncResult<Message<Object>> ar) -> {
        if (ar.succeeded()) {
          // The reply body is cast to String. Saving it as the schedule id is what lets the next
          // scheduling call cancel this schedule.
          String key = (String) ar.result().body();
          config.setScheduleId(key);
          try {
            ServerConfigCont.save("backup", config);
          } catch (Ex ex) {
            logger.error(ex.getMessage(), ex);
          }
        } else {
          logger.error(ar.cause().getMessage(), ar.cause());
        }
      });
    } catch (Exception e) {
      // Any exception, including the Ex from genJson, is only logged, and scheduling returns
      // normally.
      logger.error(e);
    }
  }

  /**
   * Backup inmediato con lo configurado en la configuracion.
   */
  public static void backup(Vertx vertx) throws Ex {
    // genJson runs before the request is sent, so a missing database configuration reaches the
    // caller as Ex and nothing is sent.
    vertx.eventBus().request("backup.postgres", genJson(), (AsyncResult<Message<Object>> ar) -> {
      if (ar.succeeded()) {
        System.out.print("Backup process finished");
      } else {
        ar.cause().printStackTrace(System.out);
      }
    });
  }

  /**
   * Generacion del json de backup.
   *
   * @return JsonObject
   */
  public static JsonObject genJson() throws Ex {
    BackupConfig config = ServerConfigCont.readOrSave("backup", BackupConfig.class, BackupConfig.DEFAULT);
    DataBaseConfig dbc = ServerConfigCont.read("database", DataBaseConfig.class);
    if (dbc == null) {
      throw new Ex("No se puede realizar el backup porque no existe la configuración de la base de datos");
    }
    // The path is made absolute and then gets a trailing "/" added back, because File drops it.
    // For example, app folder "/srv/app" and path "bk" give "/srv/app/bk/".
    return new JsonObject()
        .put("user", dbc.getUser())
        .put("pass", dbc.getPass())
        .put("port", dbc.getPort())
        .put("db", dbc.getName())
        .put("host", dbc.getHost())
        .put("mode", "all")
        .put("path",
            new File(ServerConfigCont.appFolder() + "/" + config.getPath() + "/").getAbsolutePath()
                + "/")
        .put("fileCantMax", config.getFileCantMax())
        .put("excludeSchemas", config.getExcludeSchemas());
  }

}
