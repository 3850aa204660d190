/*
 * Manages provincias as a stateless local EJB that takes ProvinciaTran requests and writes through
 * the inherited entity manager. Create and update run in a fixed order: assign, then validate,
 * then tran.build. Validate reads the pais or current provincia that assign stored on the tran.
 * Create and remove also keep the owning pais's provincias list in step with the change and merge
 * that pais. The lookup methods are marked to run in a new transaction of their own.
 */
package com.alsalor.base.direccion.cont;

import com.alsalor.base.direccion.entities.Pais;
import com.alsalor.base.direccion.entities.Provincia;
import com.alsalor.base.direccion.tran.ProvinciaTran;
import com.alsalor.base.logs.cont.ActionLogCont;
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
public class ProvinciaCont extends GenericContTran<Provincia, ProvinciaTran> {

    private static Logger logger = Logger.getLogger(ProvinciaCont.class.getName());

    @EJB
    PaisCont pCont;

    @EJB
    DireccionCont direccionCont;

    @MethodName(name = "PROVINCIA_ADD")
    @Override
    public Provincia create(ProvinciaTran tran) throws Exception {

        // Must run before validate: on create it stores the pais that validate's duplicate lookup
        // reads, and on update it stores the current provincia.
        assign(tran, Op.CREATE);
        validate(tran, Op.CREATE);
        Provincia p = tran.build(Op.CREATE);
        em.persist(p);

        // Adds the new provincia to the pais's in-memory list so the merged pais already holds it
        // within this persistence context.
        p.getPais().getProvincias().add(p);
        em.merge(p.getPais());

        ActionLogCont.setReferencedObjectAction(p);

        return p;
    }

    @MethodName(name = "PROVINCIA_UPD")
    @Override
    public Provincia update(ProvinciaTran tran) throws Exception {
        assign(tran, Op.UPDATE);
        validate(tran, Op.UPDATE);
        Provincia p = tran.build(Op.UPDATE);
        em.merge(p);
        direccionCont.updateDireccion();
        return p;
    }

    @MethodName(name = "PROVINCIA_REM")
    @Override
    public Provincia remove(RemoveTran tran) throws Exception {

        Provincia p = findEx(tran.getId());

        // Refuses removal while any departamento still points at this provincia, and the message
        // tells the user to remove those first.
        if (!p.getDepartamentos().isEmpty()) {
            throw new Ex("La provincia que desea eliminar posee departamentos, primero debe eliminar estos.");
        }

        // The provincia leaves the pais's list before em.remove, so the later merge of the pais
        // does not carry the deleted entity.
        p.getPais().getProvincias().remove(p);
        em.remove(p);

        em.merge(p.getPais());

        return p;

    }

    /**
     * Update loads the existing provincia by id into the tran, and create resolves paisId to a
     * pais reference. Any other Op leaves the tran unchanged.
     */
    public void assign(ProvinciaTran tran, Op op) throws Exception {

        if (op == Op.UPDATE) {
            tran.setMe(findEx(tran.getId()));
        } else if (op == Op.CREATE) {
            tran.setPais(pCont.getReferenceEx(tran.getPaisId()));

        }

    }

    public void validate(ProvinciaTran tran, Op op) throws Exception {
        if (op == Op.UPDATE) {
            // On update the name is checked against the provincia's current pais, not one from the
            // request. The lookup runs only when the count finds a match, and the edited provincia
            // itself is no duplicate.
            if (countProvincia(tran.getNombre(), tran.getMe().getPais()) > 0) {
                Provincia provincia = findProvincia(tran.getNombre(), tran.getMe().getPais());
                existDisabledEx(provincia.getId().equals(tran.getMe().getId()) ? null : provincia);
            }
        } else if (op == Op.CREATE) {
            // Create skips the count and hands whatever singleResult returns for this nombre and
            // pais straight to existDisabledEx.
            Provincia provincia = findProvincia(tran.getNombre(), tran.getPais());
            existDisabledEx(provincia);
        }
    }

   /**
    * REQUIRES_NEW suspends the caller's transaction only when the call goes through the container.
    * Calls on this from validate run in the current transaction.
    */
   @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public long countProvincia(String nombre, Pais pais) throws Exception {
        Query q = em.createNamedQuery("Provincia.count.nombre&pais");
        q.setParameter("nombre", nombre);
        q.setParameter("pais", pais);
        // JPQL count returns a Long, which the cast unboxes.
        return (long) q.getSingleResult();
    }
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<Provincia> findByPais(Long paisId) throws Exception {
        Query q = em.createNamedQuery("Provincia.by.paisId");
        q.setParameter("paisId", paisId);
        return (List<Provincia>) q.getResultList();
    }
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Provincia findProvincia(String nombre, Pais pais) throws Exception {
        Query q = em.createNamedQuery("Provincia.find.nombre&pais");
        q.setParameter("nombre", nombre);
        q.setParameter("pais", pais);
        return (Provincia) singleResult(q);
    }

}
