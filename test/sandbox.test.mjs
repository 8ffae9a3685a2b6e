// The Python sandbox page in headless Chromium, its requests answered as CodeRunner answers them:
// the same origin, allowlist, content types and headers, read from CodeRunner.java itself.
import { test, before, after } from "node:test";
import assert from "node:assert/strict";
import { readFileSync } from "node:fs";
import { chromium } from "playwright-core";

const runner = readFileSync("src/main/java/ru/zennoza/study/CodeRunner.java", "utf8");
const literals = (text) => [...text.matchAll(/"((?:[^"\\]|\\.)*)"/g)].map((m) => m[1]);
const CSP = literals(runner.match(/String CSP = ([^;]+);/)[1]).join("");
const FILES = new Set(literals(runner.match(/FILES = new HashSet<>\(Arrays\.asList\(([^;]+)\)\);/)[1]));
const ORIGIN = "https://seniku-python.invalid";

function answer(url, method) {
  const uri = new URL(url);
  const path = uri.pathname.substring(1);
  if (method !== "GET" || uri.protocol !== "https:" || uri.hostname !== "seniku-python.invalid"
      || uri.port !== "" || uri.search !== "" || !FILES.has(path)) {
    return { status: 403, contentType: "text/plain", body: "" };
  }
  const type = path.endsWith(".wasm") ? "application/wasm" : path.endsWith(".zip") ? "application/zip"
    : path.endsWith(".html") ? "text/html" : path.endsWith(".json") ? "application/json" : "text/javascript";
  return {
    status: 200, contentType: type, body: readFileSync("src/main/assets/python-sandbox/" + path),
    headers: {
      "Content-Security-Policy": path === "worker.mjs" ? CSP.replace("worker-src 'self'", "worker-src 'none'") : CSP,
      "X-Content-Type-Options": "nosniff", "Cache-Control": "no-store", "Cross-Origin-Resource-Policy": "same-origin",
    },
  };
}

let browser, page;
before(async () => {
  browser = await chromium.launch({
    executablePath: "/usr/bin/chromium",
    args: ["--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking",
      "--disable-component-update", "--disable-sync"],
  });
  const context = await browser.newContext();
  await context.route("**/*", (route) => route.fulfill(answer(route.request().url(), route.request().method())));
  page = await context.newPage();
  await page.goto(ORIGIN + "/index.html");
});
after(async () => { await browser?.close(); });

async function run(code, stdin) {
  await page.evaluate(([c, s]) => globalThis.senikuSandbox?.start(c, s), [code, stdin]);
  for (let i = 0; i < 1500; i++) {
    const state = JSON.parse(await page.evaluate(() => JSON.stringify(globalThis.senikuSandbox?.poll() || {})));
    if (state.phase === "done") return state.result;
    await new Promise((resolve) => setTimeout(resolve, 40));
  }
  throw new Error("the sandbox did not finish");
}

test("a program reads its stdin and prints what it computed", { timeout: 120000 }, async () => {
  const result = await run("import sys\na = int(input())\nb = int(sys.stdin.readline())\nprint(a + b)\nprint(a * b)", "3\n4\n");
  assert.deepEqual(result, { ok: true, stdout: "7\n12", stderr: "" });
});

test("a Python error gives ok false and the error in stderr", { timeout: 120000 }, async () => {
  const result = await run("print('до')\nprint(1 // 0)", "");
  assert.equal(result.ok, false);
  assert.equal(result.stdout, "до");
  assert.match(result.stderr, /ZeroDivisionError/);
});
