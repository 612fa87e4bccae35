#!/usr/bin/env python3
"""A stand-in LLM provider, for trying and testing okay-guard's agent runs. It is no model.

It speaks the two dialects okay-guard sends: POST /v1/messages (Anthropic: content blocks of text
and tool_use, usage, stop_reason) and POST /v1/chat/completions (OpenAI: choices[0].message with
content and tool_calls whose arguments are a JSON string). From each request it computes a reply:
while no tool result is in the messages, it calls the offered tool whose name and description
share the most words with the task, with arguments built from that tool's input schema, the
task's numbers and quoted words; once a tool result is in, it answers with text that quotes it.
Run: python3 stubs/llm_provider.py [PORT]   (default 8090), then point the provider at it:
  ANTHROPIC_BASE_URL=http://127.0.0.1:8090 ANTHROPIC_API_KEY=any
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

calls = 0


def words(text):
    return set(re.findall(r"[a-z0-9]+", text.lower().replace("_", " ")))


def arguments(schema, task):
    """Arguments for a tool from its input schema: numbers and quoted or other words of the task."""
    numbers = [float(n) if "." in n else int(n) for n in re.findall(r"-?\d+(?:\.\d+)?", task)]
    quoted = re.findall(r'"([^"]*)"', task)
    plain = [w for w in re.findall(r"[A-Za-z][\w./-]*", task) if re.search(r"[\d./-]", w)]
    out = {}
    for name, prop in (schema.get("properties") or {}).items():
        kind = prop.get("type")
        if kind in ("number", "integer") and numbers:
            out[name] = numbers.pop(0)
        elif kind == "boolean":
            out[name] = True
        elif kind == "string" or kind is None:
            if "enum" in prop:
                out[name] = prop["enum"][0]
            elif quoted:
                out[name] = quoted.pop(0)
            elif plain:
                out[name] = plain.pop(0)
            else:
                out[name] = name
    return out


def decide(task, tools, results):
    """(text, tool name, arguments) for the next turn."""
    if results:
        return "The tool said: " + results[-1], None, None
    if tools:
        best = max(tools, key=lambda t: len(words(task) & words(t[0] + " " + t[1])))
        return "", best[0], arguments(best[2], task)
    return "No tool fits: " + task, None, None


class Provider(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("content-type", "application/json")
        self.send_header("content-length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        global calls
        calls += 1
        request = json.loads(self.rfile.read(int(self.headers.get("content-length", 0))) or b"{}")
        messages = request.get("messages", [])
        task = next((m["content"] for m in messages if m.get("role") == "user" and isinstance(m.get("content"), str)), "")
        if self.path.endswith("/v1/messages"):
            tools = [(t["name"], t.get("description", ""), t.get("input_schema") or {}) for t in request.get("tools", [])]
            results = [b.get("content", "") for m in messages if isinstance(m.get("content"), list)
                       for b in m["content"] if b.get("type") == "tool_result"]
            text, name, args = decide(task, tools, results)
            content = ([{"type": "text", "text": text}] if text else []) + (
                [{"type": "tool_use", "id": f"toolu_{calls}", "name": name, "input": args}] if name else [])
            self.reply(200, json.dumps({"id": f"msg_{calls}", "type": "message", "role": "assistant",
                                        "content": content, "stop_reason": "tool_use" if name else "end_turn",
                                        "usage": {"input_tokens": len(json.dumps(messages)) // 4,
                                                  "output_tokens": len(json.dumps(content)) // 4}}))
        elif self.path.endswith("/v1/chat/completions"):
            tools = [(t["function"]["name"], t["function"].get("description", ""), t["function"].get("parameters") or {})
                     for t in request.get("tools", [])]
            results = [m.get("content", "") for m in messages if m.get("role") == "tool"]
            text, name, args = decide(task, tools, results)
            message = {"role": "assistant", "content": text or None}
            if name:
                message["tool_calls"] = [{"id": f"call_{calls}", "type": "function",
                                          "function": {"name": name, "arguments": json.dumps(args)}}]
            self.reply(200, json.dumps({"id": f"chat_{calls}", "object": "chat.completion",
                                        "choices": [{"index": 0, "message": message,
                                                     "finish_reason": "tool_calls" if name else "stop"}],
                                        "usage": {"prompt_tokens": len(json.dumps(messages)) // 4,
                                                  "completion_tokens": len(json.dumps(message)) // 4}}))
        else:
            self.reply(404, json.dumps({"error": {"message": "no such path"}}))

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    ThreadingHTTPServer(("127.0.0.1", port), Provider).serve_forever()
