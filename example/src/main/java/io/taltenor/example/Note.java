package io.taltenor.example;

import io.taltenor.common.util.validation.ValidAs;
import io.taltenor.common.util.view.DomainResolver;
import io.taltenor.common.util.view.DomainResource;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.UUID;

/**
 * A row of the Note table; a note may belong to a parent note.
 */
public record Note(UUID id,
                   @NotBlank @Size(max = 80) String title,
                   @Size(max = 2000) String text,
                   UUID parentId) implements DomainResource<Note.Command> {

    /**
     * The body of POST /notes, validated as the same-named properties of Note.
     */
    public record Command(@ValidAs(Note.class) String title,
                          @ValidAs(Note.class) String text,
                          UUID parentId) {
    }

    @Override
    public Command asCreate(DomainResolver resolver) {
        return new Command(title, text, parentId);
    }
}
