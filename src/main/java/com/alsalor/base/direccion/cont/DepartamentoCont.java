/*
 * Container-managed stateless bean that creates, updates and removes Departamento entities beneath
 * a Provincia and answers name and provincia lookups for them. Each write first runs assign to
 * load the entities the transfer object refers to, then validate, which reads what assign stored,
 * and then builds the entity from the transfer object. Creates and removes also edit the parent
 * provincia's departamentos collection and merge it, while updates finish with
 * DireccionCont.updateDireccion after the merge.
 */
package com.alsalor.base.direccion.cont;

import com.alsalor.base.direccion.entities.Departamento;
import com.alsalor.base.direccion.entities.Provincia;
import com.alsalor.base.direccion.tran.DepartamentoTran;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.ex.Ex;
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
public class DepartamentoCont extends GenericContTran<Departamento, DepartamentoTran>{

    private static Logger logger = Logger.getLogger(DepartamentoCont.class.getName());
    
    @EJB
    ProvinciaCont provCont;
    
    @EJB
    DireccionCont direccionCont;

    @Override
    @MethodName(name = "DEPARTAMENTO_ADD")
    public Departamento create(DepartamentoTran dt) throws Exception {
        assign(dt, Op.CREATE);
        validate(dt, Op.CREATE);
        Departamento departamento = dt.build(Op.CREATE);
        em.persist(departamento);
        // Adds the new entity to the parent's in-memory collection so both sides of the link agree
        // within this persistence context, then merges the provincia.
        departamento.getProvincia().getDepartamentos().add(departamento);
        em.merge(departamento.getProvincia());
        return departamento;
    }

    @Override
    @MethodName(name = "DEPARTAMENTO_UPD")
    public Departamento update(DepartamentoTran dt) throws Exception {
        assign(dt, Op.UPDATE);
        validate(dt, Op.UPDATE);
        Departamento departamento = dt.build(Op.UPDATE);
        em.merge(departamento);
        // Each successful update ends with this call into DireccionCont, made only after the
        // edited departamento has been merged.
        direccionCont.updateDireccion();
        return departamento;
    }

    @Override
    @MethodName(name = "DEPARTAMENTO_REM")
    public Departamento remove(RemoveTran removeTran) throws Exception {
        Departamento departamento = findEx(removeTran.getId());
        // Removal is blocked while any localidad is linked: a departamento with even one localidad
        // attached raises Ex, and nothing is removed or merged.
        if(!departamento.getLocalidades().isEmpty()){
            throw new Ex("El departamento que desea eliminar posee localidades, primero debe eliminar estas.");
        }
        // Unlinks the entity from the provincia's collection before deleting it, so the later
        // merge of the provincia no longer carries the removed departamento.
        departamento.getProvincia().getDepartamentos().remove(departamento);
        em.remove(departamento);
        em.merge(departamento.getProvincia());
        return departamento;
    }

    /**
     * Loads what validate and build need: on UPDATE the stored entity goes into setMe, and on
     * CREATE the parent provincia is resolved from provinciaId through ProvinciaCont. Any other Op
     * value leaves the transfer object unchanged.
     */
    private void assign(DepartamentoTran dt, Op op) throws Exception {
        if (op == Op.UPDATE) {
            Departamento departamento = findEx(dt.getId());
            dt.setMe(departamento);
        } else if (op == Op.CREATE) {
            Provincia provincia = provCont.findEx(dt.getProvinciaId());
            dt.setProvincia(provincia);
        }
    }

    private void validate(DepartamentoTran dt, Op op) throws Exception {
        if (op == Op.UPDATE) {
            // On update the name is checked within the stored entity's current provincia. The
            // lookup runs only when the count finds a match, and the edited departamento itself is
            // no duplicate.
            if(countDepartamento(dt.getNombre(), dt.getMe().getProvincia())>0){
                Departamento departamento = findDepartamento(dt.getNombre(), dt.getMe().getProvincia());
                existDisabledEx(departamento.getId().equals(dt.getMe().getId()) ? null : departamento);
            }
        } else if (op == Op.CREATE) {
            // Create takes no count first; the result of the name lookup within the chosen
            // provincia goes straight to existDisabledEx.
            Departamento departamento = findDepartamento(dt.getNombre(), dt.getProvincia());
            existDisabledEx(departamento);
        }
    }

    /**
     * REQUIRES_NEW asks the container for a separate transaction around the count. The named query
     * yields a Long, which is unboxed to long on return.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public long countDepartamento(String nombre, Provincia provincia) throws Exception {
        Query q = em.createNamedQuery("Departamento.count.nombre&provincia");
        q.setParameter("nombre", nombre);
        q.setParameter("provincia", provincia);
        return (Long) q.getSingleResult();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<Departamento> findByProv(Long provinciaId) throws Exception {
        Query q = em.createNamedQuery("Departamento.by.provinciaId");
        q.setParameter("provinciaId", provinciaId);
        return q.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Departamento findDepartamento(String nombre, Provincia provincia) throws Exception {
        Query q = em.createNamedQuery("Departamento.find.nombre&provincia");
        q.setParameter("nombre", nombre);
        q.setParameter("provincia", provincia);
        return (Departamento) singleResult(q);
    }

}
