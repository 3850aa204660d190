/*
 * Container-managed stateless bean for Localidad entities, one level below Departamento, built the
 * same way as the departamento bean: assign loads referenced entities into the transfer object,
 * validate checks the name and duplicates, and build produces the entity that is persisted or
 * merged. Creates and removes keep the parent departamento's localidades collection in step and
 * merge the departamento, and updates end with DireccionCont.updateDireccion. Extra queries find
 * localidades by departamento id, by name within a departamento, or by codigo alone.
 */
package com.alsalor.base.direccion.cont;

import com.alsalor.base.direccion.entities.Departamento;
import com.alsalor.base.direccion.entities.Localidad;
import com.alsalor.base.direccion.tran.LocalidadTran;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.methodname.MethodName;

import java.util.List;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.Query;

@Stateless
@LocalBean
public class LocalidadCont extends GenericContTran<Localidad, LocalidadTran> {

    private static Logger logger = Logger.getLogger(LocalidadCont.class.getName());
    
    @EJB
    DepartamentoCont dCont;
    
    @EJB
    DireccionCont direccionCont;

    @Override
    @MethodName(name = "LOCALIDAD_ADD")
    public Localidad create(LocalidadTran tran) throws Exception {
        assign(tran, Op.CREATE);
        validate(tran, Op.CREATE);
        Localidad localidad = tran.build(Op.CREATE);
        em.persist(localidad);
        // Mirrors the new localidad into the parent's collection before the departamento is
        // merged.
        localidad.getDepartamento().getLocalidades().add(localidad);
        em.merge(localidad.getDepartamento());
        return localidad;
    }

    @Override
    @MethodName(name = "LOCALIDAD_UPD")
    public Localidad update(LocalidadTran tran) throws Exception {
        assign(tran, Op.UPDATE);
        validate(tran, Op.UPDATE);
        Localidad localidad = tran.build(Op.UPDATE);
        em.merge(localidad);
        direccionCont.updateDireccion();
        return localidad;
    }

    @Override
    @MethodName(name = "LOCALIDAD_REM")
    public Localidad remove(RemoveTran tran) throws Exception {
        // Unlike departamento removal, no check for dependants runs here; the localidad is
        // unlinked from its departamento's collection, deleted, and the parent merged.
        Localidad localidad = findEx(tran.getId());
        localidad.getDepartamento().getLocalidades().remove(localidad);
        em.remove(localidad);
        em.merge(localidad.getDepartamento());
        return localidad;
    }

    /**
     * Must run before validate: UPDATE stores the current entity via setMe, whose departamento the
     * update check reads, and CREATE resolves departamentoId through DepartamentoCont into
     * setDepartamento.
     */
    private void assign(LocalidadTran tran, Op op) throws Exception {
        if (op == Op.UPDATE) {
            tran.setMe(findEx(tran.getId()));
        } else if (op == Op.CREATE) {
            tran.setDepartamento(dCont.findEx(tran.getDepartamentoId()));
        }
    }

    /**
     * Public, unlike the private validate of the sibling beans. The empty-name check runs for both
     * operations before any duplicate query.
     */
    public void validate(LocalidadTran tran, Op op) throws Exception {
        emptyEx(tran.getNombre(), "Ingrese el nombre de la localidad");
        if (op == Op.UPDATE) {
            // On update the duplicate check uses the department of the stored entity. The lookup
            // is fetched only when the count finds a match, and the edited localidad itself is no
            // duplicate.
            if(countLocalidad(tran.getNombre(), tran.getMe().getDepartamento()) > 0){
                Localidad localidad = findLocalidad(tran.getNombre(), tran.getMe().getDepartamento());
                // The HTML message names both nombre and codigo from the request, so nombre Centro
                // with codigo 01 yields a message with Centro and 01 in bold.
                existDisabledEx(localidad.getId().equals(tran.getMe().getId()) ? null : localidad, new StringBuilder().append("Ya existe una <b>localidad</b> de nombre: <b>")
                        .append(tran.getNombre()).append("</b> y con el código: <b>")
                        .append(tran.getCodigo()).append("</b>").toString());
            }
        } else if (op == Op.CREATE) {
            // Create skips the count and passes the name lookup's result within the selected
            // departamento directly to existDisabledEx.
            Localidad localidad = findLocalidad(tran.getNombre(), tran.getDepartamento());
            existDisabledEx(localidad, new StringBuilder().append("Ya existe una <b>localidad</b> de nombre: <b>")
                    .append(tran.getNombre()).append("</b> y con el código: <b>")
                    .append(tran.getCodigo()).append("</b>").toString());
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public long countLocalidad(String nombre, Departamento departamento) throws Exception {
        // Only nombre and departamento are bound, with the departamento entity itself as the
        // parameter value.
        Query q = em.createNamedQuery("Localidad.count.nombre&codigo&departamento");
        q.setParameter("nombre", nombre);
        q.setParameter("departamento", departamento);
        return (Long) q.getSingleResult();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<Localidad> findByDepartamento(Long departamentoId) throws Exception {
        Query q = em.createNamedQuery("Localidad.by.departamentoId");
        q.setParameter("departamentoId", departamentoId);
        return q.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Localidad findLocalidad(String nombre, Departamento departamento) throws Exception {
        Query q = em.createNamedQuery("Localidad.find.localidad");
        q.setParameter("nombre", nombre);
        // Binds the departamento's id, whereas countLocalidad binds the departamento entity.
        q.setParameter("departamento", departamento.getId());
        return (Localidad) singleResult(q);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Localidad findByCodigo(String codigo) throws Exception {
        // Searches by codigo alone, not limited to any departamento.
        Query q = em.createNamedQuery("Localidad.find.codigo");
        q.setParameter("codigo", codigo);
        return (Localidad) singleResult(q);
    }
}
