package com.alsalor.base;

import com.alsalor.core.InitLiquiBase;
import com.alsalor.core.VertxUtil;

import io.vertx.core.Vertx;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 * Start-up of the application: the schema first (root and admin are created by initfirst, before
 * InitBase.init applies the same changelog again), then InitBase and InitData.
 */
@WebListener
public class InitListener implements ServletContextListener {

    private static Logger logger = LoggerFactory.getLogger(InitListener.class.getName());

    private Vertx vertx;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        try {
            InitLiquiBase.update(InitBase.class.getClassLoader(), "liquibase-base-4.0.0.xml");
            InitBase.initfirst(sce);
            vertx = Vertx.vertx();
            InitBase.init(vertx).onSuccess(v -> {
                InitBase.initSecurityDefault();
                // The older sender (POST mail) uses the same mail client as BaseMailing.
                com.alsalor.base.mailing.Mailing.service = VertxUtil.getMs(com.alsalor.mailing.Mailing.class);
                if (VertxUtil.vertxlast != null) {
                    VertxUtil.vertxlast.handle(vertx);
                }
                InitData.init(vertx);
            }).onFailure(t -> logger.error("Error al inicializar", t));
        } catch (Exception e) {
            logger.error("Error al inicializar", e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        if (vertx != null) {
            vertx.close();
        }
    }

}
