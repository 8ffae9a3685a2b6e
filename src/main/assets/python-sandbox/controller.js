/*
 * The page side of the Python sandbox that CodeRunner drives: start(code, stdin) runs a program
 * in a module worker, and poll() reports {phase, result}, phase being "idle", "running" or "done",
 * and result {ok, stdout, stderr} once done. Each run gets a fresh worker, so one program cannot
 * see what the previous one left behind.
 */
(function () {
  var state = { phase: "idle", result: null };
  var worker = null;

  function finish(result) {
    state = { phase: "done", result: result };
    if (worker) { worker.terminate(); worker = null; }
  }

  globalThis.senikuSandbox = {
    start: function (code, stdin) {
      if (worker) worker.terminate();
      state = { phase: "running", result: null };
      try {
        worker = new Worker("worker.mjs", { type: "module" });
      } catch (error) {
        finish({ ok: false, stdout: "", stderr: "Не удалось запустить Python: " + error.message });
        return;
      }
      worker.onmessage = function (event) { finish(event.data); };
      worker.onerror = function (event) {
        finish({ ok: false, stdout: "", stderr: "Ошибка среды Python: " + (event.message || "неизвестная") });
      };
      worker.postMessage({ code: String(code), stdin: String(stdin) });
    },
    poll: function () { return state; }
  };
})();
