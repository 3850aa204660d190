package com.alsalor.calendario.tran;

import com.alsalor.base.calendario.entities.Calendario;
import com.alsalor.base.calendario.entities.CalendarioEvento;
import com.alsalor.base.contenido.tran.ContenidoListTran;
import com.alsalor.base.contenido.tran.GenericContenidoTran;
import com.alsalor.core.extras.Op;

import java.util.Date;

/**
 * Read from multipart requests by ContenidoTranReader: JSON in the "data" part, files in
 * "FILE.adjuntos.contenidos" parts, one placeholder entry in adjuntos.contenidos per file.
 */
public class CalendarioEventoTran extends GenericContenidoTran<CalendarioEvento> {

    private String nombre;
    private String descripcion;
    private Date inicio;
    private Date fin;
    private Long calendarId;
    private ContenidoListTran adjuntos;
    /**
     * Transient, so only calendarId is carried with the tran. CalendarioEventoCont.assign sets it
     * on create and update.
     */
    private transient Calendario _calendar;

    public CalendarioEventoTran() {
    }

    /**
     * Writes onto the entity from getMe(), which already holds the adjuntos set by
     * ContenidoListCont.save; adjuntos is not copied here. The id is copied only on CREATE.
     */
    @Override
    public CalendarioEvento build(Op op) {
        CalendarioEvento res = getMe();
        if (Op.CREATE.equals(op)) {
            res.setId(getId());
        }
        res.setCalendar(_calendar);
        res.setNombre(nombre);
        res.setDescripcion(descripcion);
        res.setInicio(inicio);
        res.setFin(fin);
        return res;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public Date getInicio() {
        return inicio;
    }

    public void setInicio(Date inicio) {
        this.inicio = inicio;
    }

    public Date getFin() {
        return fin;
    }

    public void setFin(Date fin) {
        this.fin = fin;
    }

    public Long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(Long calendarId) {
        this.calendarId = calendarId;
    }

    public ContenidoListTran getAdjuntos() {
        return adjuntos;
    }

    public void setAdjuntos(ContenidoListTran adjuntos) {
        this.adjuntos = adjuntos;
    }

    public Calendario getCalendar() {
        return _calendar;
    }

    public void setCalendar(Calendario _calendar) {
        this._calendar = _calendar;
    }

}
