/*
 * Runs one Python program in Pyodide: its input() and sys.stdin read the given stdin, and what it
 * prints comes back as stdout and stderr. A Python error gives ok false with the traceback in
 * stderr.
 */
import { loadPyodide } from "./runtime/pyodide.mjs";

self.onmessage = async (event) => {
  const { code, stdin } = event.data;
  const stdout = [], stderr = [];
  let ok = true;
  try {
    const pyodide = await loadPyodide({ indexURL: "/runtime/" });
    let given = false;
    pyodide.setStdin({ stdin: () => { if (given) return undefined; given = true; return stdin; } });
    pyodide.setStdout({ batched: (line) => stdout.push(line) });
    pyodide.setStderr({ batched: (line) => stderr.push(line) });
    await pyodide.runPythonAsync(code);
  } catch (error) {
    ok = false;
    stderr.push(String(error && error.message ? error.message : error).trimEnd());
  }
  self.postMessage({ ok, stdout: stdout.join("\n"), stderr: stderr.join("\n") });
};
