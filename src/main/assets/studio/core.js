/*
 * FocusCore: the three-way reconciliation of study snapshots (schema 2) that AccountSync runs in
 * its hidden WebView. A snapshot holds attempts (by id), drafts (task -> answer, note, code,
 * stdin, drawing), viewed task ids, lessons, papers, conflicts and an optional saved stamp
 * {at, device}. Plain script, no modules, so that any JavaScript engine runs it.
 */
var FocusCore = (function () {
  var DRAFT_FIELDS = ["answer", "note", "code", "stdin", "drawing"];

  function has(object, key) {
    return object !== null && typeof object === "object" && Object.prototype.hasOwnProperty.call(object, key);
  }

  function canonical(value) {
    if (value === undefined) return "undefined";
    if (value === null || typeof value !== "object") return JSON.stringify(value);
    var parts = [];
    if (Object.prototype.toString.call(value) === "[object Array]") {
      for (var i = 0; i < value.length; i++) parts.push(canonical(value[i]));
      // Every list in a snapshot is a set, so order does not count.
      parts.sort();
      return "[" + parts.join(",") + "]";
    }
    var keys = [];
    for (var key in value) if (has(value, key)) keys.push(key);
    keys.sort();
    for (var k = 0; k < keys.length; k++) parts.push(JSON.stringify(keys[k]) + ":" + canonical(value[keys[k]]));
    return "{" + parts.join(",") + "}";
  }

  function same(a, b) { return canonical(a) === canonical(b); }

  function keyOf(item) {
    return item !== null && typeof item === "object" && typeof item.id === "string" ? "id:" + item.id : canonical(item);
  }

  function union(first, second) {
    var seen = {}, result = [], lists = [first || [], second || []];
    for (var l = 0; l < lists.length; l++) {
      for (var i = 0; i < lists[l].length; i++) {
        var key = keyOf(lists[l][i]);
        if (!seen[key]) { seen[key] = true; result.push(lists[l][i]); }
      }
    }
    return result;
  }

  function keys(objects) {
    var seen = {}, result = [];
    for (var o = 0; o < objects.length; o++) {
      for (var key in objects[o] || {}) if (has(objects[o], key) && !seen[key]) { seen[key] = true; result.push(key); }
    }
    return result.sort();
  }

  /** The value that wins for one field: the device's when it changed it since base, else the server's. */
  function pick(base, local, server, key) {
    var changed = has(local, key) && (!has(base, key) || !same(local[key], base[key]));
    if (changed) return { present: true, value: local[key] };
    if (has(server, key)) return { present: true, value: server[key] };
    return has(local, key) ? { present: true, value: local[key] } : { present: false };
  }

  /** Every draft field and lesson that both sides changed since base, to different values. */
  function clashes(base, local, server) {
    var result = [];
    function visit(path, b, l, s, key) {
      if (!has(l, key) || !has(s, key)) return;
      var localChanged = !has(b, key) || !same(l[key], b[key]);
      var serverChanged = !has(b, key) || !same(s[key], b[key]);
      if (localChanged && serverChanged && !same(l[key], s[key])) result.push([path, l[key], s[key]]);
    }
    var baseDrafts = base.drafts || {}, localDrafts = local.drafts || {}, serverDrafts = server.drafts || {};
    var tasks = keys([localDrafts, serverDrafts]);
    for (var t = 0; t < tasks.length; t++) {
      for (var f = 0; f < DRAFT_FIELDS.length; f++) {
        visit("drafts/" + tasks[t] + "/" + DRAFT_FIELDS[f], baseDrafts[tasks[t]] || {},
          localDrafts[tasks[t]] || {}, serverDrafts[tasks[t]] || {}, DRAFT_FIELDS[f]);
      }
    }
    var lessons = keys([local.lessons, server.lessons]);
    for (var n = 0; n < lessons.length; n++) {
      visit("lessons/" + lessons[n], base.lessons || {}, local.lessons || {}, server.lessons || {}, lessons[n]);
    }
    return result;
  }

  function later(a, b) {
    if (!a || !a.at) return b || null;
    if (!b || !b.at) return a;
    return a.at >= b.at ? a : b;
  }

  function merge(base, local, server) {
    base = base || {}; local = local || {}; server = server || {};
    var attempts = union(server.attempts, local.attempts);
    attempts.sort(function (a, b) { return a.at < b.at ? -1 : a.at > b.at ? 1 : a.id < b.id ? -1 : a.id > b.id ? 1 : 0; });
    var drafts = {}, baseDrafts = base.drafts || {}, localDrafts = local.drafts || {}, serverDrafts = server.drafts || {};
    var tasks = keys([localDrafts, serverDrafts]);
    for (var t = 0; t < tasks.length; t++) {
      var item = {}, fields = keys([localDrafts[tasks[t]], serverDrafts[tasks[t]]]);
      for (var f = 0; f < fields.length; f++) {
        var chosen = pick(baseDrafts[tasks[t]] || {}, localDrafts[tasks[t]] || {}, serverDrafts[tasks[t]] || {}, fields[f]);
        if (chosen.present) item[fields[f]] = chosen.value;
      }
      drafts[tasks[t]] = item;
    }
    var lessons = {}, names = keys([local.lessons, server.lessons]);
    for (var n = 0; n < names.length; n++) {
      var lesson = pick(base.lessons || {}, local.lessons || {}, server.lessons || {}, names[n]);
      if (lesson.present) lessons[names[n]] = lesson.value;
    }
    var viewed = union(server.viewed, local.viewed).sort();
    var result = {
      schema: 2, attempts: attempts, drafts: drafts, viewed: viewed, lessons: lessons,
      papers: union(server.papers, local.papers), conflicts: union(server.conflicts, local.conflicts)
    };
    var saved = later(local.saved, server.saved);
    if (saved) result.saved = saved;
    return result;
  }

  function signature(list) {
    var text = canonical(list), hash = 5381;
    for (var i = 0; i < text.length; i++) hash = ((hash * 33) ^ text.charCodeAt(i)) >>> 0;
    var names = [];
    for (var c = 0; c < list.length; c++) names.push(list[c][0]);
    return names.join(";") + "#" + hash.toString(16);
  }

  function withoutSaved(snapshot) {
    var copy = {};
    for (var key in snapshot) if (has(snapshot, key) && key !== "saved") copy[key] = snapshot[key];
    return copy;
  }

  function planSync(base, local, server, revision) {
    base = base || {}; local = local || {}; server = server || {};
    var list = clashes(base, local, server);
    if (list.length > 0) {
      return {
        pending: { revision: revision, signature: signature(list), local: { saved: local.saved || null }, server: server },
        snapshot: null, unchanged: false
      };
    }
    var snapshot = merge(base, local, server);
    return { pending: null, snapshot: snapshot, unchanged: same(withoutSaved(snapshot), withoutSaved(server)) };
  }

  return { merge: merge, planSync: planSync };
})();
