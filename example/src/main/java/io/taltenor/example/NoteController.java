/*
 * Serves notes under /notes as hypermedia models. List and get read the injected in-memory
 * repository, create stores a note built from a validated Command, and each note passes through
 * toModel to gain its links. List and get call checkVersion on the repository before reading.
 */
package io.taltenor.example;

import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo;
import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.methodOn;

import io.taltenor.common.util.controller.ValidationController;
import io.taltenor.common.util.jdbc.InMemoryBeanRepository;
import io.taltenor.common.util.rest.errors.ResourceNotFoundException;

import jakarta.validation.Valid;

import java.util.Comparator;
import java.util.UUID;

import org.springframework.hateoas.CollectionModel;
import org.springframework.hateoas.EntityModel;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Notes with links; POST with the nf-validate header only validates (ValidationController).
 */
@RestController
@RequestMapping("/notes")
public class NoteController extends ValidationController<Note, Note.Command, Note.Command> {

    private final InMemoryBeanRepository<Note, UUID> notes;

    public NoteController(InMemoryBeanRepository<Note, UUID> notes) {
        this.notes = notes;
    }

    @GetMapping
    public CollectionModel<EntityModel<Note>> list() {
        notes.checkVersion();
        // Sorted by title in String natural order, which is case-sensitive, so "Zeta" comes before
        // "apple".
        return CollectionModel.of(notes.getAll().stream().sorted(Comparator.comparing(Note::title)).map(this::toModel).toList(),
                linkTo(methodOn(NoteController.class).list()).withSelfRel());
    }

    @GetMapping("/{id}")
    public EntityModel<Note> get(@PathVariable UUID id) {
        notes.checkVersion();
        // An unknown id ends in a ResourceNotFoundException that carries that id.
        return toModel(notes.getById(id).orElseThrow(() -> new ResourceNotFoundException(id)));
    }

    @PostMapping
    public ResponseEntity<EntityModel<Note>> create(@Valid @RequestBody Note.Command command) {
        // create takes alternating property names and values. The id is a fresh random UUID and is
        // never taken from the request.
        EntityModel<Note> model = toModel(notes.create("id", UUID.randomUUID(), "title", command.title(),
                "text", command.text(), "parentId", command.parentId()));
        // Answers 201 Created, with the self link (the URL of get for the new id) as Location.
        return ResponseEntity.created(model.getRequiredLink("self").toUri()).body(model);
    }

    private EntityModel<Note> toModel(Note note) {
        EntityModel<Note> model = EntityModel.of(note, linkTo(methodOn(NoteController.class).get(note.id())).withSelfRel(),
                linkTo(methodOn(NoteController.class).list()).withRel("notes"));
        // The parent link is added only when parentId is set, and it is built from the id alone.
        return note.parentId() == null ? model : model.add(linkTo(methodOn(NoteController.class).get(note.parentId())).withRel("parent"));
    }
}
