/*
 * JPA entity for a plain comment, with audit fields from AuditableEntity. It holds the comment
 * text, the id of the commented item and an optional one-to-one attachment list.
 */
package com.alsalor.base.comment.entities;

import com.alsalor.base.contenido.entities.ContenidoList;
import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.validation.constraints.Size;

@Entity
@NamedQueries({
        // Filters on commentedId alone; :id is the commented item's id, not the comment's own id.
        @NamedQuery(name = "CommentPlain.findByCommentedId",
                query = "SELECT c FROM CommentPlain as c  WHERE c.commentedId = :id")
})

@EntityInfo(gender = Gender.MALE, name = "commentPlain", namePlural = "commentsPlain")
public class CommentPlain extends AuditableEntity{

    // Bean Validation rejects text longer than 5000 characters; a null comment passes, since Size
    // ignores null.
    @Size(max = 5000, message = "La longitud m\u00e1xima del comentario es 5000 caracteres")
    private String comment;
    // Stored as a plain Long column rather than a relation, so no mapping ties it to another
    // entity.
    private Long commentedId;

    @OneToOne
    private ContenidoList attachments;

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

    public ContenidoList getAttachments() {
        return attachments;
    }

    public void setAttachments(ContenidoList attachments) {
        this.attachments = attachments;
    }
    
    // Uses the comment text as the display name, so it is null when no text was set.
    public String myName() {
        return comment;
    }
    
}
