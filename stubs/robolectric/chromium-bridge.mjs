// Stand-in for the WebView engine under Robolectric, its browser half: ChromiumWebView.java starts
// it once per test JVM and talks to it in JSON lines over stdin and stdout. One headless Chromium
// (Debian's, through playwright-core) holds a page, in a context of its own, per WebView. Every
// request of a page and of its workers goes back to Java to be answered by the view's
// WebViewClient, so nothing goes to the network. It ends when Java closes its stdin.
import { createInterface } from "node:readline";
import { chromium } from "playwright-core";

const browser = chromium.launch({
  executablePath: "/usr/bin/chromium",
  args: ["--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking",
    "--disable-component-update", "--disable-sync"],
});
const pages = new Map();
const routes = new Map();
let requests = 0;
const send = (message) => process.stdout.write(JSON.stringify(message) + "\n");

function open(id) {
  if (!pages.has(id)) pages.set(id, (async () => {
    const context = await (await browser).newContext();
    await context.route("**/*", (route) => {
      const request = route.request();
      routes.set(++requests, route);
      send({ event: "request", page: id, id: requests, url: request.url(), method: request.method(),
        headers: request.headers(), navigation: request.isNavigationRequest() });
    });
    const page = await context.newPage();
    return { context, page, cdp: await context.newCDPSession(page) };
  })());
  return pages.get(id);
}

const ops = {
  async load({ page, url }) {
    try { await (await open(page)).page.goto(url); } catch {}
    send({ event: "finished", page, url });
  },
  // Runs the script as a classic script runs, its completion value JSON-encoded: "null" for
  // undefined or an error, as WebView's evaluateJavascript gives.
  async evaluate({ page, id, script }) {
    let value = "null";
    try {
      const { result, exceptionDetails } = await (await open(page)).cdp.send("Runtime.evaluate",
        { expression: script, returnByValue: true });
      if (!exceptionDetails && result.value !== undefined) value = JSON.stringify(result.value);
    } catch {}
    send({ event: "result", id, value });
  },
  async close({ page }) {
    const entry = pages.get(page);
    pages.delete(page);
    if (entry) await (await entry).context.close().catch(() => {});
  },
  async respond({ id, status, headers, contentType, body }) {
    const route = routes.get(id);
    routes.delete(id);
    await route?.fulfill({ status, headers, contentType, body: Buffer.from(body, "base64") }).catch(() => {});
  },
  async abort({ id }) {
    const route = routes.get(id);
    routes.delete(id);
    await route?.abort().catch(() => {});
  },
};

createInterface({ input: process.stdin, crlfDelay: Infinity })
  .on("line", (line) => { const message = JSON.parse(line); ops[message.op](message); })
  .on("close", async () => { await (await browser).close().catch(() => {}); process.exit(0); });
