/*
 * Builds the fixed set of exam variants from catalog lines and repository tasks, five per series
 * across seven exam and subject series. Each variant holds one Item per task number, listing the
 * candidate tasks for it. A selection object maps item numbers to chosen task ids; without one,
 * the task comes from a rotation over the options driven by the variant number. taskFor is the
 * single place that resolves a task, so unseenCount agrees with what each item shows.
 */
package ru.zennoza.study;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class ExamVariant {
    /**
     * Each series yields ids idBase-1 through idBase-5, and number drives the rotation in
     * initialTask.
     */
    static final int VARIANTS_PER_EXAM = 5;

    static final class Item {
        final String number;
        final String title;
        final List<Task> options;

        Item(String number, String title, List<Task> options) {
            this.number = number;
            this.title = title;
            this.options = Collections.unmodifiableList(options);
        }

        /**
         * Returns the option with the given id, or the first option when the id is null or
         * unknown; build never creates an item with no options.
         */
        Task selected(String taskId) {
            if (taskId != null) {
                for (Task option : options) if (option.id.equals(taskId)) return option;
            }
            return options.get(0);
        }
    }

    final String id;
    final String exam;
    final String subject;
    final String title;
    final int number;
    final List<Item> items;

    private ExamVariant(String id, String exam, String subject, String title, int number, List<Item> items) {
        this.id = id;
        this.exam = exam;
        this.subject = subject;
        this.title = title;
        this.number = number;
        this.items = Collections.unmodifiableList(items);
    }

    /**
     * Builds all seven series anew on every call, with base math using its own line list. Throws
     * IllegalStateException if any catalog line has no practice task.
     */
    static List<ExamVariant> all(TaskRepository repository) {
        List<ExamVariant> variants = new ArrayList<>();
        addSeries(variants, repository, "oge-math", "ОГЭ", "math", "Математика",
                ExamCatalog.lines("ОГЭ", "math"));
        addSeries(variants, repository, "oge-physics", "ОГЭ", "physics", "Физика",
                ExamCatalog.lines("ОГЭ", "physics"));
        addSeries(variants, repository, "oge-informatics", "ОГЭ", "informatics", "Информатика",
                ExamCatalog.lines("ОГЭ", "informatics"));
        addSeries(variants, repository, "ege-math-profile", "ЕГЭ", "math", "Математика · профиль",
                ExamCatalog.lines("ЕГЭ", "math"));
        addSeries(variants, repository, "ege-math-base", "ЕГЭ", "math", "Математика · база",
                ExamCatalog.baseMathLines());
        addSeries(variants, repository, "ege-physics", "ЕГЭ", "physics", "Физика",
                ExamCatalog.lines("ЕГЭ", "physics"));
        addSeries(variants, repository, "ege-informatics", "ЕГЭ", "informatics", "Информатика",
                ExamCatalog.lines("ЕГЭ", "informatics"));
        return Collections.unmodifiableList(variants);
    }

    private static void addSeries(List<ExamVariant> output, TaskRepository repository,
                                  String idBase, String exam, String subject, String title,
                                  List<ExamCatalog.Line> lines) {
        for (int number = 1; number <= VARIANTS_PER_EXAM; number++) {
            output.add(build(repository, idBase + "-" + number, exam, subject, title, number, lines));
        }
    }

    /** Orders options practice tasks first, then exam tasks, and rotates through them by variant number. */
    Task initialTask(Item item) {
        List<Task> ordered = new ArrayList<>(item.options);
        // The sort is stable, so ties keep repository order. For example, in variant 5 the options
        // exam-v1-a, practice-v1-b, other-c sort to practice-v1-b, exam-v1-a, other-c, and (5 - 1)
        // % 3 = 1 picks exam-v1-a.
        ordered.sort(Comparator.comparingInt(ExamVariant::priority));
        return ordered.get((number - 1) % ordered.size());
    }

    private static int priority(Task task) {
        if (task.id.startsWith("practice-v1-")) return 0;
        if (task.id.startsWith("exam-v1-")) return 1;
        return 2;
    }

    Task taskFor(Item item, JSONObject selection) {
        // A null selection uses the rotation, but a selection with no entry for this item number
        // falls back to the item's first option.
        return selection == null ? initialTask(item) : item.selected(selection.optString(item.number, ""));
    }

    boolean supports(JSONObject selection) {
        if (selection == null) return true;
        for (Item item : items) {
            String selected = selection.optString(item.number, "");
            // Empty or absent entries are accepted. Only a non-empty id that matches none of the
            // item's options makes the selection unsupported.
            if (selected.isEmpty()) continue;
            boolean valid = false;
            for (Task option : item.options) valid |= option.id.equals(selected);
            if (!valid) return false;
        }
        return true;
    }

    int unseenCount(Set<String> seen, JSONObject selection) {
        int count = 0;
        for (Item item : items) if (!seen.contains(taskFor(item, selection).id)) count++;
        return count;
    }

    private static ExamVariant build(TaskRepository repository, String id, String exam,
                                     String subject, String title, int number,
                                     List<ExamCatalog.Line> lines) {
        List<Item> items = new ArrayList<>();
        for (ExamCatalog.Line line : lines) {
            // OGE informatics lines starting with 13. collapse into the single item number 13,
            // while tasks are still looked up by the original line number.
            String lineNumber = line.number.startsWith("13.") && exam.equals("ОГЭ")
                    && subject.equals("informatics") ? "13" : line.number;
            List<Task> candidates = repository.filterByLine(exam, subject, line.number);
            // Only tasks marked examPractice may appear in a variant.
            candidates.removeIf(task -> !task.examPractice);
            if (candidates.isEmpty()) {
                throw new IllegalStateException("Нет задания для варианта " + id + ", № " + line.number);
            }
            // A line whose item number equals the previous item's number is merged into that item,
            // with a combined option list and a fixed title. Such lines must be adjacent in
            // catalog order; for example, 13.1 followed by 13.2 gives one item 13.
            if (!items.isEmpty() && items.get(items.size() - 1).number.equals(lineNumber)) {
                Item previous = items.remove(items.size() - 1);
                List<Task> mixed = new ArrayList<>(previous.options);
                mixed.addAll(candidates);
                items.add(new Item(lineNumber, "Презентация или документ", mixed));
            } else {
                items.add(new Item(lineNumber, line.title, candidates));
            }
        }
        return new ExamVariant(id, exam, subject, title, number, items);
    }
}
