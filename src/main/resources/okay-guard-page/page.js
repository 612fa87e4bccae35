// The studio page: it shows what the guard sends on /events and offers what /act takes.
// Plain JavaScript, no build step.
const token = new URLSearchParams(location.search).get("t") || "";
const state = { studio: {}, waiting: [], entries: [], running: false, results: [], said: "" };

function h(tag, attrs = {}, ...children) {
  const e = document.createElement(tag);
  for (const [k, v] of Object.entries(attrs)) {
    if (k.startsWith("on")) e.addEventListener(k.slice(2), v);
    else if (v !== undefined && v !== null) e.setAttribute(k, v);
  }
  for (const c of children.flat()) if (c !== null && c !== undefined) e.append(c.nodeType ? c : String(c));
  return e;
}

async function act(body) {
  const r = await fetch("/act?t=" + encodeURIComponent(token), {
    method: "POST", headers: { "content-type": "application/json" }, body: JSON.stringify(body) });
  const j = await r.json().catch(() => ({}));
  state.said = r.ok ? (j.said || "") : "not done: " + (j.error || r.status);
  draw();
  return r.ok ? j : null;
}

function save(name, text) {
  const a = h("a", { href: URL.createObjectURL(new Blob([text])), download: name });
  document.body.append(a); a.click(); a.remove();
}

const field = (id, value = "", rows = 0) =>
  rows ? h("textarea", { id, rows, cols: 80 }, value) : h("input", { id, value, size: 40 });
const val = id => document.getElementById(id)?.value ?? "";
const json = id => { try { return JSON.parse(val(id)); } catch { state.said = `${id}: not JSON`; draw(); return undefined; } };

function agents() {
  const s = state.studio;
  return h("section", { id: "agents" }, h("h2", {}, "Agents"),
    h("ul", {}, (s.agents || []).map(n => h("li", {},
      n === s.selected ? h("b", {}, n) : h("button", { onclick: () => act({ type: "select", agent: n }) }, n),
      " ", h("button", { onclick: () => confirm(`delete ${n}?`) && act({ type: "delete", agent: n }) }, "delete")))),
    "new agent ", field("new-name"), " from ", field("new-from", s.selected || ""),
    h("button", { onclick: () => act({ type: "new", name: val("new-name"), from: val("new-from") }) }, "new"));
}

function agent() {
  const s = state.studio;
  if (!s.agent) return h("section", {}, h("h2", {}, s.selected || "the server outside"),
    servers(), rules());
  return h("section", { id: "agent" }, h("h2", {}, s.agent.name),
    h("p", {}, `provider ${s.agent.provider}, model ${s.agent.model}; keys: ${(s.keys || []).join(", ") || "none"}`),
    field("agent-json", JSON.stringify(s.agent, null, 2), 10),
    h("div", {}, h("button", { onclick: () => { const a = json("agent-json"); if (a) act({ type: "agent", agent: a }); } }, "save the agent")),
    servers(), rules(),
    h("h3", {}, "Run"), field("task"),
    h("button", { onclick: () => act({ type: "run", task: val("task") }) }, "run"),
    h("button", { onclick: () => act({ type: "stop" }) }, "stop"), state.running ? " running…" : "",
    h("h3", {}, "State"),
    h("button", { onclick: async () => { const r = await act({ type: "state" }); if (r) { state.stateText = r.text; draw(); } } }, "state"),
    h("button", { onclick: async () => { const r = await act({ type: "state-reset" }); if (r) { state.stateText = r.text; draw(); } } }, "state-reset"),
    h("pre", { id: "state" }, state.stateText || ""),
    tests());
}

function servers() {
  return h("div", { id: "servers" }, h("h3", {}, "Servers"),
    h("ul", {}, (state.studio.servers || []).map(s => h("li", {}, `${s.name}: ${s.state || ""} `,
      h("small", {}, (s.tools || []).map(t => t.name).join(", "))))));
}

function rules() {
  return h("div", { id: "rules" }, h("h3", {}, "Rules"),
    field("rules-json", JSON.stringify(state.studio.rules || [], null, 2), 6),
    h("div", {}, h("button", { onclick: () => { const r = json("rules-json"); if (r) act({ type: "rules", rules: r }); } }, "save the rules")));
}

function tests() {
  const s = state.studio, results = s.results || {};
  return h("div", { id: "tests" }, h("h3", {}, "Tests"),
    h("ul", {}, (s.agent.tests || []).map(t => h("li", {}, t.name, " ",
      results[t.name] ? (results[t.name].passed ? "PASS " : "FAIL ") : "",
      h("button", { onclick: () => act({ type: "test-run", tests: [t.name] }) }, "run"),
      h("button", { onclick: () => act({ type: "test-keep", test: t.name }) }, "keep"),
      h("button", { onclick: () => { state.testEdit = t; draw(); } }, "edit"),
      h("button", { onclick: () => act({ type: "test-delete", test: t.name }) }, "delete")))),
    h("button", { onclick: () => act({ type: "test-make" }) }, "a test from the last run"),
    h("button", { onclick: () => act({ type: "test-run", tests: [] }) }, "run all"),
    state.testEdit ? h("div", {}, field("test-json", JSON.stringify(state.testEdit, null, 2), 10),
      h("button", { onclick: () => { const t = json("test-json"); if (t) act({ type: "test-save", was: state.testEdit.name, test: t }).then(r => { if (r) { state.testEdit = null; draw(); } }); } }, "save the test")) : "",
    h("ul", { id: "results" }, state.results.map(r => h("li", {},
      `${r.result.passed ? "PASS" : "FAIL"} ${r.agent} / ${r.result.test} (${r.result.how})`))));
}

function waiting() {
  return h("section", { id: "waiting" }, h("h2", {}, "Waiting for you"),
    state.waiting.map(w => h("div", { class: "wait" },
      h("b", {}, w.tool), ` — ${w.reason} (until ${new Date(w.until).toLocaleTimeString()})`,
      field("args-" + w.key, JSON.stringify(w.arguments), 2),
      h("button", { onclick: () => { const a = json("args-" + w.key); if (a !== undefined) act({ type: "verdict", key: w.key, approve: true, arguments: a }); } }, "approve"),
      field("why-" + w.key, ""),
      h("button", { onclick: () => act({ type: "verdict", key: w.key, approve: false, reason: val("why-" + w.key) || "refused" }) }, "refuse"))));
}

function trail() {
  return h("section", { id: "trail" }, h("h2", {}, "Trail"),
    h("ol", {}, state.entries.slice(-200).map(e => h("li", {},
      `${e.kind} ${e.method}${e.tool ? " " + e.tool : ""}${e.note ? " — " + e.note : ""} `,
      h("code", {}, JSON.stringify(e.body).slice(0, 200))))));
}

function journal() {
  const file = async format => { const r = await act({ type: "journal", format }); if (r && r.text !== undefined) save(r.name, r.text); };
  return h("section", { id: "journal" }, h("h2", {}, "Journal"),
    h("button", { onclick: () => file("jsonl") }, "jsonl"),
    h("button", { onclick: () => file("csv") }, "csv"),
    h("button", { onclick: () => act({ type: "journal", format: "verify" }) }, "verify"),
    h("h3", {}, "Backup"),
    h("button", { onclick: async () => { const r = await act({ type: "backup" }); if (r) save("okay-guard-backup.json", JSON.stringify(r)); } }, "backup"),
    h("input", { type: "file", id: "restore", onchange: async e => {
      const text = await e.target.files[0].text();
      try { act({ type: "restore", copy: JSON.parse(text) }); } catch { state.said = "not a backup"; draw(); }
    } }));
}

function draw() {
  const app = document.getElementById("app");
  const focus = document.activeElement?.id, values = {};
  app.querySelectorAll("input[id], textarea[id]").forEach(e => { if (e.type !== "file") values[e.id] = e.value; });
  app.replaceChildren(h("h1", {}, "okay-guard"), h("p", { id: "said" }, state.said),
    h("p", { id: "meet" }, state.studio.meet ? `Your agent's address: ${state.studio.meet.url} — ${state.studio.meet.state}` : ""),
    agents(), waiting(), agent(), trail(), journal());
  // What was typed stays, but a new snapshot refills the agent and its rules.
  app.querySelectorAll("input[id], textarea[id]").forEach(e => {
    if (e.id in values && !(state.fresh && (e.id === "agent-json" || e.id === "rules-json"))) e.value = values[e.id]; });
  state.fresh = false;
  if (focus) document.getElementById(focus)?.focus();
}

const events = new EventSource("/events?t=" + encodeURIComponent(token));
const on = (name, f) => events.addEventListener(name, m => { f(JSON.parse(m.data)); draw(); });
on("snapshot", d => { state.fresh = true; state.studio = d.studio; state.waiting = d.waiting; state.entries = d.entries; state.running = !!d.studio.running; });
on("studio", d => { state.fresh = true; state.studio = d; state.running = !!d.running; });
on("entry", d => state.entries.push(d));
on("waiting", d => state.waiting = d);
on("running", d => state.running = d);
on("result", d => state.results.push(d));
draw();
