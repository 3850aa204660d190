/*
 * Stateless EJB that creates, updates and removes plain comments and lists them by the id of the
 * item they comment on. Create and update share one path: assign, then validate, then save the
 * attachment list through ContenidoListCont, then build the entity from the transfer object and
 * persist or merge it. Remove deletes the comment first, then its attachment list when that list
 * has contents.
 */
package com.alsalor.base.comment.cont;

import com.alsalor.base.comment.entities.CommentPlain;
import com.alsalor.base.comment.tran.CommentPlainTran;
import com.alsalor.base.contenido.cont.ContenidoListCont;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.methodname.MethodName;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.persistence.Query;

@Stateless
@LocalBean
public class CommentPlainCont
        extends GenericContTran<CommentPlain, CommentPlainTran> {

    @EJB
    ContenidoListCont contenidoListCont;

    @MethodName(name = "COMMENTPLAIN_ADD")
    @Override
    public CommentPlain create(CommentPlainTran tran) throws Exception {
        // For create, assign does nothing; it only loads a stored entity when the operation is an
        // update.
        assign(Op.CREATE, tran);
        validate(Op.CREATE, tran);
        // Attachments are saved here, before build, because build copies only the text and
        // commented id onto the entity.
        this.contenidoListCont.save(tran.getAttachments(), tran.getMe(), "attachments",
                RemoveType.FISICO,
                ReferencedChangeType.CHANGE_AND_REMOVEFISICAL,
                ReferencedNullableType.NULL
        );
        CommentPlain me = tran.build(Op.CREATE);

        this.em.persist(me);
        return me;
    }

    @MethodName(name = "COMMENTPLAIN_UPD")
    @Override
    public CommentPlain update(CommentPlainTran tran) throws Exception {
        // Loads the stored comment by the transfer object's id into getMe, so build below writes
        // onto that comment instead of another instance.
        assign(Op.UPDATE, tran);
        validate(Op.UPDATE, tran);
        this.contenidoListCont.save(tran.getAttachments(), tran.getMe(),"attachments",
                RemoveType.FISICO,
                ReferencedChangeType.CHANGE_AND_REMOVEFISICAL,
                ReferencedNullableType.NULL
        );
        CommentPlain me = tran.build(Op.UPDATE);
        this.em.merge(me);
        return me;
    }

    @MethodName(name = "COMMENTPLAIN_REM")
    @Override
    public CommentPlain remove(RemoveTran tran) throws Exception {
        CommentPlain me = findEx(tran.getId());
        this.em.remove(me);
        // The attachment list is removed only when the comment has one and it holds contents; a
        // missing or empty list is left in place.
        if (!isEmpty(me.getAttachments()) && !isEmpty(me.getAttachments().getContenidos())) {
            this.contenidoListCont.remove(me.getAttachments().getId());
        }
        return me;
    }

    public void assign(Op op, CommentPlainTran tran) throws Ex {
        if (Op.UPDATE.equals(op)) {
            tran.setMe(this.findEx(tran.getId()));
        }
    }

    /**
     * Empty hook: no checks run on create or update.
     */
    public void validate(Op op, CommentPlainTran tran) throws Exception {
    }

    public List<CommentPlain> findMyComments(Long id) {
        // Returns the comments whose commentedId equals id, through the named query on
        // CommentPlain; getResultList gives an empty list when none match.
        Query q = this.em.createNamedQuery("CommentPlain.findByCommentedId");
        q.setParameter("id", id);
        List<CommentPlain> commentsPlain = q.getResultList();
        return commentsPlain;
    }

}
