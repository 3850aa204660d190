/*
 * Transfer object that carries the comment text, the commented id and attachment input. build
 * copies the two scalar fields onto the entity held by getMe.
 */
package com.alsalor.base.comment.tran;

import com.alsalor.base.comment.entities.CommentPlain;
import com.alsalor.base.contenido.tran.ContenidoListTran;
import com.alsalor.base.contenido.tran.GenericContenidoTran;
import com.alsalor.core.extras.Op;

public class CommentPlainTran extends GenericContenidoTran<CommentPlain> {

    private String comment;
    private Long commentedId;
    /**
     * Attachment input that the controller hands to ContenidoListCont.save; build does not read
     * it.
     */
    private ContenidoListTran attachments;

    /**
     * Writes onto the entity from getMe instead of creating one, so on update the loaded comment
     * is changed in place.
     */
    public CommentPlain build(Op op) throws IllegalArgumentException, IllegalAccessException {
        CommentPlain res = this.getMe();
        res.setComment(comment);
        res.setCommentedId(commentedId);
        return res;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Long getCommentedId() {
        return commentedId;
    }

    public void setCommentedId(Long commentedId) {
        this.commentedId = commentedId;
    }

    public ContenidoListTran getAttachments() {
        return attachments;
    }

    public void setAttachments(ContenidoListTran attachments) {
        this.attachments = attachments;
    }

}
