/*
 * Copies calendar data from a request onto the Calendario entity held by GenericTran. build writes
 * the name, description and event list onto that entity and returns it.
 */
package com.alsalor.calendario.tran;

import com.alsalor.base.calendario.entities.Calendario;
import com.alsalor.base.calendario.entities.CalendarioEvento;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

import java.util.List;

public class CalendarioTran extends GenericTran<Calendario> {
    
    private String nombre;
    private String descripcion;
    
    /**
     * Event ids are carried with the request, but build never reads them. Only the eventos list
     * reaches the entity, so any ids must be turned into CalendarioEvento objects before build.
     */
    private List<Long> eventosId;
    
    private List<CalendarioEvento> eventos;

    /**
     * op is ignored, so create and update both write onto getMe(). On create, the held entity must
     * already be ready to receive the fields.
     */
    @Override
    public Calendario build(Op op) throws IllegalArgumentException, IllegalAccessException {
        
        Calendario res = getMe();
        // Each field is copied even when null, so omitting nombre in an update clears the stored
        // name. The same goes for descripcion.
        res.setNombre(nombre);
        res.setDescripcion(descripcion);
        // The list is handed over by reference, so later changes to this transfer object's list
        // also change the entity's list.
        res.setEventos(eventos);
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

    public List<Long> getEventosId() {
        return eventosId;
    }

    public void setEventosId(List<Long> eventosId) {
        this.eventosId = eventosId;
    }

    public List<CalendarioEvento> getEventos() {
        return eventos;
    }

    public void setEventos(List<CalendarioEvento> eventos) {
        this.eventos = eventos;
    }
    
}
