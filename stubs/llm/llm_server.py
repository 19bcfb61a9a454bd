#!/usr/bin/env python3
"""Stand-in LLM server on 127.0.0.1: OpenAI-compatible, Anthropic and Gemini streaming APIs plus llama.cpp's /health, /props, /slots and slot save/restore.

It cannot think, so every answer is built from the request itself:
  - plain text derived from the newest user message (with reasoning when the request asks for thinking);
  - `call NAME {json}` in the newest user message streams that tool call when the request offers NAME;
  - after a tool result it answers with that result's text;
  - the title, handover-report, script-argument JSON and sub-workflow-input requests the program makes
    by itself get an answer of the asked shape, built from the request's own text;
  - `fail STATUS [after SECONDS]` as the newest user message answers with that HTTP error
    (and a Retry-After header when SECONDS is given).
A prompt larger than the model's context window is refused as each API refuses it.

Usage: python3 llm_server.py [--port N] [--model ID[:CTX]]... [--reasoning on|off|auto]
Port 0 (the default) picks a free port; the first output line names the address.
"""
import argparse
import base64
import hashlib
import json
import os
import re
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs


def log(line):
    print(line, flush=True)


def tokens_of(text):
    """Rough token count: one token per four characters, at least one for non-empty text."""
    return (len(text) + 3) // 4


def words_of(text):
    return re.findall(r"\S+", text)


# ---------------------------------------------------------------------------------------------
# The request, read into one neutral shape whatever protocol it came in.

class Turn:
    def __init__(self, role, text="", calls=None, result_of=None):
        self.role = role            # system | user | assistant | tool
        self.text = text
        self.calls = calls or []    # assistant: [(id, name, args_json)]
        self.result_of = result_of  # tool: name of the tool whose result this is


class Conversation:
    def __init__(self):
        self.turns = []
        self.tools = []
        self.thinking = False
        self.max_tokens = None

    def system_text(self):
        return "\n".join(t.text for t in self.turns if t.role == "system")

    def prompt_text(self):
        parts = []
        for t in self.turns:
            parts.append(t.text)
            for _, name, args in t.calls:
                parts.append(name + args)
        parts.extend(self.tools)
        return "\n".join(parts)

    def newest_user_index(self):
        for i in range(len(self.turns) - 1, -1, -1):
            if self.turns[i].role == "user":
                return i
        return -1


def _text_of(content):
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        return "\n".join(_text_of(p) for p in content)
    if isinstance(content, dict):
        for key in ("text", "content", "result"):
            if key in content:
                return _text_of(content[key])
    return ""


def read_openai(body):
    conv = Conversation()
    names_by_id = {}
    for m in body.get("messages", []):
        role = m.get("role")
        if role == "assistant":
            calls = []
            for c in m.get("tool_calls") or []:
                fn = c.get("function", {})
                calls.append((c.get("id", ""), fn.get("name", ""), fn.get("arguments", "")))
                names_by_id[c.get("id", "")] = fn.get("name", "")
            conv.turns.append(Turn("assistant", _text_of(m.get("content")), calls))
        elif role == "tool":
            name = m.get("name") or names_by_id.get(m.get("tool_call_id"), "")
            conv.turns.append(Turn("tool", _text_of(m.get("content")), result_of=name))
        else:
            conv.turns.append(Turn("system" if role in ("system", "developer") else "user",
                                   _text_of(m.get("content"))))
    conv.tools = [t.get("function", {}).get("name", "") for t in body.get("tools") or []]
    kwargs = body.get("chat_template_kwargs") or {}
    conv.thinking = bool(body.get("reasoning_effort") not in (None, "none")
                         or body.get("thinking") or kwargs.get("enable_thinking"))
    for field in ("max_tokens", "max_completion_tokens", "num_predict", "max_output_tokens"):
        if isinstance(body.get(field), int):
            conv.max_tokens = body[field]
    return conv


def add_text(conv, texts, text):
    """A system message that the API can only carry as user text comes wrapped in <system-reminder>."""
    if text.lstrip().startswith("<system-reminder>"):
        conv.turns.append(Turn("system", text))
    else:
        texts.append(text)


def read_anthropic(body):
    conv = Conversation()
    system = body.get("system")
    if system:
        conv.turns.append(Turn("system", _text_of(system)))
    names_by_id = {}
    for m in body.get("messages", []):
        blocks = m.get("content")
        if isinstance(blocks, str):
            blocks = [{"type": "text", "text": blocks}]
        texts, calls = [], []
        for b in blocks or []:
            kind = b.get("type")
            if kind == "text":
                add_text(conv, texts, b.get("text", ""))
            elif kind == "tool_use":
                calls.append((b.get("id", ""), b.get("name", ""), json.dumps(b.get("input", {}))))
                names_by_id[b.get("id", "")] = b.get("name", "")
            elif kind == "tool_result":
                conv.turns.append(Turn("tool", _text_of(b.get("content")),
                                       result_of=names_by_id.get(b.get("tool_use_id"), "")))
        if m.get("role") == "assistant":
            conv.turns.append(Turn("assistant", "\n".join(texts), calls))
        elif texts:
            conv.turns.append(Turn("user", "\n".join(texts)))
    conv.tools = [t.get("name", "") for t in body.get("tools") or []]
    conv.thinking = (body.get("thinking") or {}).get("type") == "enabled"
    conv.max_tokens = body.get("max_tokens")
    return conv


def read_gemini(body):
    conv = Conversation()
    sys_parts = (body.get("systemInstruction") or {}).get("parts") or []
    if sys_parts:
        conv.turns.append(Turn("system", "\n".join(p.get("text", "") for p in sys_parts)))
    for c in body.get("contents", []):
        texts, calls = [], []
        for p in c.get("parts", []):
            if "text" in p:
                add_text(conv, texts, p["text"])
            elif "functionCall" in p:
                fc = p["functionCall"]
                calls.append(("", fc.get("name", ""), json.dumps(fc.get("args", {}))))
            elif "functionResponse" in p:
                fr = p["functionResponse"]
                conv.turns.append(Turn("tool", _text_of(fr.get("response", {})), result_of=fr.get("name", "")))
        if c.get("role") == "model":
            conv.turns.append(Turn("assistant", "\n".join(texts), calls))
        elif texts:
            conv.turns.append(Turn("user", "\n".join(texts)))
    for group in body.get("tools") or []:
        conv.tools += [f.get("name", "") for f in group.get("functionDeclarations", [])]
    gen = body.get("generationConfig") or {}
    conv.thinking = "thinkingConfig" in gen
    conv.include_thoughts = bool((gen.get("thinkingConfig") or {}).get("includeThoughts"))
    conv.max_tokens = gen.get("maxOutputTokens")
    return conv


# ---------------------------------------------------------------------------------------------
# What to answer.

class Reply:
    def __init__(self, text="", thinking="", call=None, error=None):
        self.text = text
        self.thinking = thinking
        self.call = call        # (name, args_json)
        self.error = error      # (status, message, retry_after or None)
        self.finish = "tool_calls" if call else "stop"


CALL_RE = re.compile(r"\bcall\s+([A-Za-z0-9_.\-]+)\s*(\{.*\})?", re.S)
FAIL_RE = re.compile(r"^\s*fail\s+(\d{3})(?:\s+after\s+(\d+))?\s*$", re.I)


def context_block(text):
    """The lines under the first line that introduces a context ('...Kontext...:' or '...context...:')."""
    lines = text.splitlines()
    for i, line in enumerate(lines):
        if line.rstrip().endswith(":") and re.search(r"kontext|context", line, re.I):
            block = []
            for nxt in lines[i + 1:]:
                if not nxt.strip():
                    break
                block.append(nxt.strip())
            return "\n".join(block)
    return text.strip()


def title_of(text):
    return " ".join(words_of(text)[:4]).strip(".,:;!?")


def listed_headings(system):
    """The short lines that follow a sentence ending in 'headings ...:'."""
    lines = system.splitlines()
    for i, line in enumerate(lines):
        if "heading" in line.lower() and line.rstrip().endswith(":"):
            out = []
            for nxt in lines[i + 1:]:
                if not nxt.strip() or len(nxt) > 80:
                    break
                out.append(nxt.strip())
            return out
    return []


def sentences_of(turns, roles=("user", "assistant", "tool")):
    texts = [t.text.strip() for t in turns if t.role in roles and t.text.strip()]
    return [re.sub(r"\s+", " ", t)[:160] for t in texts]


def shaped_reply(conv, newest, user_text, system):
    """The answer to a title, handover-report, script-argument or sub-workflow-input request, else None."""
    lowered = system.lower()
    headings = listed_headings(system)
    if headings:
        # The newest user message asks for the report; the facts come from the turns before it,
        # and the last section names the latest request among them.
        facts = sentences_of(conv.turns[:newest]) or [user_text]
        latest = (sentences_of(conv.turns[:newest], ("user",)) or facts)[-1]
        sections = []
        for i, heading in enumerate(headings):
            fact = latest if i == len(headings) - 1 else facts[i % len(facts)]
            sections.append("%s\n%s" % (heading, fact))
        return "\n\n".join(sections)
    if "chat title" in lowered:
        return title_of(user_text)
    if "reply with only a json object" in lowered:
        names = re.findall(r"^- (\S+) \[", user_text, re.M)
        context = context_block(user_text)
        return json.dumps({n: context.splitlines()[0] if context else "" for n in names}, ensure_ascii=False)
    if "input text for the target workflow" in lowered:
        return context_block(user_text)
    if lowered.lstrip().startswith("summarize"):
        return " ".join(sentences_of(conv.turns)[-3:])
    return None


def plan(conv, reasoning_mode):
    """Decides the reply from the request alone."""
    newest = conv.newest_user_index()
    user_text = conv.turns[newest].text if newest >= 0 else ""
    fail = FAIL_RE.match(user_text)
    if fail:
        after = int(fail.group(2)) if fail.group(2) else None
        return Reply(error=(int(fail.group(1)), "stand-in error as the request asked", after))
    thinking = conv.thinking if reasoning_mode == "auto" else reasoning_mode == "on"
    words = words_of(user_text)
    reasoning = ("The newest user message has %d words and %d characters; the reply is built from it."
                 % (len(words), len(user_text))) if thinking else ""
    system = conv.system_text()
    since_user = conv.turns[newest + 1:] if newest >= 0 else conv.turns
    called = [name for t in since_user for _, name, _ in t.calls]
    last = conv.turns[-1] if conv.turns else None

    # Requests the program makes by itself offer no tools and ask for a shape in their system text.
    shaped = None if conv.tools else shaped_reply(conv, newest, user_text, system)
    if shaped is not None:
        return Reply(text=shaped, thinking=reasoning)
    if last is not None and last.role == "tool" and last.result_of != "set_chat_title":
        return Reply(text=last.text, thinking=reasoning)
    if "set_chat_title" in conv.tools and "set_chat_title" in system and "set_chat_title" not in called:
        return Reply(call=("set_chat_title", json.dumps({"title": title_of(user_text)})), thinking=reasoning)
    match = CALL_RE.search(user_text)
    if match and match.group(1) in conv.tools and match.group(1) not in called:
        args = match.group(2) or "{}"
        try:
            args = json.dumps(json.loads(args))
        except ValueError:
            return Reply(text="The arguments for %s are not valid JSON: %s" % (match.group(1), args),
                         thinking=reasoning)
        return Reply(call=(match.group(1), args), thinking=reasoning)

    return Reply(text='You wrote %d words: "%s"' % (len(words), user_text), thinking=reasoning)


def cut_to(reply, max_tokens):
    """Cuts the text to the token limit the request set; the finish reason then says 'length'."""
    if max_tokens and max_tokens > 0 and not reply.call and tokens_of(reply.text) > max_tokens:
        reply.text = reply.text[:max_tokens * 4]
        reply.finish = "length"
    return reply


def pieces(text):
    """Splits text into streamed fragments of a few words each, keeping every character."""
    return [p for p in re.findall(r"\S+\s*\S*\s*|\s+", text) if p] or ([text] if text else [])


def call_id(prefix, name, args, n):
    return prefix + hashlib.sha1(("%s|%s|%d" % (name, args, n)).encode()).hexdigest()[:16]


# ---------------------------------------------------------------------------------------------
# Models the server serves, and llama.cpp slot state.

class State:
    def __init__(self, models, reasoning):
        self.models = models            # list of (id, ctx)
        self.reasoning = reasoning
        self.llama = None               # LlamaState when run as llama-server
        self.lock = threading.Lock()

    def ctx_of(self, model):
        if self.llama:
            return self.llama.n_ctx
        for mid, ctx in self.models:
            if mid == model:
                return ctx
        return None


class Slot:
    def __init__(self, sid, n_ctx):
        self.id = sid
        self.n_ctx = n_ctx
        self.cached = ""        # prompt text whose tokens the slot holds
        self.processing = False
        self.n_prompt = 0
        self.n_done = 0


# How fast a llama-server slot takes in a prompt.
PREFILL_TOKENS_PER_SECOND = 2000


class LlamaState:
    def __init__(self, model_path, alias, n_ctx, n_batch, n_parallel, slot_dir):
        self.model_path = model_path
        self.alias = alias
        self.n_ctx = n_ctx
        self.n_batch = n_batch
        self.slot_dir = slot_dir
        self.loaded = False
        self.slots = [Slot(i, n_ctx) for i in range(n_parallel)]
        self.tasks = 0

    def model_id(self):
        return self.alias or self.model_path

    def free_slot(self):
        for s in self.slots:
            if not s.processing:
                return s
        return self.slots[0]

    def process_prompt(self, slot, prompt):
        """Feeds the prompt through the slot in batches, reusing the cached common prefix."""
        self.tasks += 1
        task = self.tasks
        common = 0
        for a, b in zip(slot.cached, prompt):
            if a != b:
                break
            common += 1
        n_prompt = tokens_of(prompt)
        n_past = min(tokens_of(slot.cached[:common]), n_prompt)
        slot.processing, slot.n_prompt, slot.n_done = True, n_prompt, n_past
        log("slot launch_slot_: id %2d | task %d | processing task" % (slot.id, task))
        while n_past < n_prompt:
            n_tokens = min(self.n_batch, n_prompt - n_past)
            time.sleep(n_tokens / PREFILL_TOKENS_PER_SECOND)
            n_past += n_tokens
            slot.n_done = n_past
            log("slot update_slots: id %2d | task %d | prompt processing progress, n_past = %d, n_tokens = %d, "
                "progress = %.6f" % (slot.id, task, n_past, n_tokens, n_past / n_prompt))
        slot.cached = prompt
        return task

    def finish(self, slot, task, n_prompt, n_out):
        slot.processing = False
        log("slot      release: id %2d | task %d | stop processing: n_past = %d, truncated = 0"
            % (slot.id, task, n_prompt + n_out))


# ---------------------------------------------------------------------------------------------
# HTTP.

ERROR_KIND = {400: "invalid_request_error", 401: "authentication_error", 404: "not_found_error",
              429: "rate_limit_error", 500: "server_error", 503: "unavailable_error"}
GEMINI_STATUS = {400: "INVALID_ARGUMENT", 401: "UNAUTHENTICATED", 404: "NOT_FOUND", 429: "RESOURCE_EXHAUSTED",
                 500: "INTERNAL", 503: "UNAVAILABLE"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    state = None

    def log_message(self, fmt, *args):
        if not self.state.llama:
            return
        log("srv  log_server_r: request: %s %s %s" % (self.command, self.path, args[1] if len(args) > 1 else ""))

    # -- plumbing
    def send_json(self, status, obj, headers=None):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def start_stream(self):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()

    def chunk(self, text):
        data = text.encode()
        self.wfile.write(b"%x\r\n%s\r\n" % (len(data), data))
        self.wfile.flush()

    def end_stream(self):
        self.wfile.write(b"0\r\n\r\n")
        self.wfile.flush()

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        return json.loads(raw or b"{}")

    def error(self, protocol, status, message, retry_after=None, extra=None):
        headers = {"Retry-After": str(retry_after)} if retry_after is not None else None
        kind = ERROR_KIND.get(status, "api_error")
        if protocol == "anthropic":
            obj = {"type": "error", "error": {"type": kind, "message": message}}
        elif protocol == "gemini":
            obj = {"error": {"code": status, "message": message, "status": GEMINI_STATUS.get(status, "UNKNOWN")}}
        else:
            obj = {"error": dict({"code": status, "message": message, "type": kind}, **(extra or {}))}
        self.send_json(status, obj, headers)

    # -- routing
    def do_GET(self):
        path = urlsplit(self.path).path.rstrip("/")
        llama = self.state.llama
        if path == "/health":
            if llama and not llama.loaded:
                return self.error("openai", 503, "Loading model")
            return self.send_json(200, {"status": "ok"})
        if path == "/props" and llama:
            return self.send_json(200, {"default_generation_settings": {"n_ctx": llama.n_ctx},
                                        "total_slots": len(llama.slots), "model_path": llama.model_path})
        if path == "/slots" and llama:
            return self.send_json(200, [{"id": s.id, "n_ctx": s.n_ctx, "is_processing": s.processing,
                                         "n_prompt_tokens": s.n_prompt, "n_prompt_tokens_processed": s.n_done}
                                        for s in llama.slots])
        if path in ("/models", "/v1/models"):
            return self.list_models()
        if path == "/v1beta/models":
            return self.send_json(200, {"models": [self.gemini_model(m, c) for m, c in self.state.models]})
        if path.startswith("/v1beta/models/"):
            model = path[len("/v1beta/models/"):]
            ctx = self.state.ctx_of(model)
            if ctx is None:
                return self.error("gemini", 404, "models/%s is not found" % model)
            return self.send_json(200, self.gemini_model(model, ctx))
        self.error("openai", 404, "File Not Found")

    def do_POST(self):
        parts = urlsplit(self.path)
        path = parts.path.rstrip("/")
        try:
            body = self.body()
        except ValueError:
            return self.error("openai", 400, "request body is not JSON")
        if path in ("/chat/completions", "/v1/chat/completions"):
            return self.chat("openai", body, read_openai(body), body.get("model", ""))
        if path in ("/messages", "/v1/messages"):
            return self.chat("anthropic", body, read_anthropic(body), body.get("model", ""))
        m = re.match(r"^/v1beta/models/([^:]+):streamGenerateContent$", path)
        if m:
            return self.chat("gemini", body, read_gemini(body), m.group(1))
        m = re.match(r"^/slots/(\d+)$", path)
        if m and self.state.llama:
            action = parse_qs(parts.query).get("action", [""])[0]
            return self.slot_action(int(m.group(1)), action, body)
        self.error("openai", 404, "File Not Found")

    # -- models
    def list_models(self):
        llama = self.state.llama
        if llama:
            return self.send_json(200, {"object": "list", "data": [
                {"id": llama.model_id(), "object": "model", "owned_by": "llamacpp", "meta": {"n_ctx": llama.n_ctx}}]})
        if self.headers.get("anthropic-version"):
            data = [{"type": "model", "id": m, "display_name": m, "max_input_tokens": c} for m, c in self.state.models]
            return self.send_json(200, {"data": data, "has_more": False,
                                        "first_id": data[0]["id"] if data else None,
                                        "last_id": data[-1]["id"] if data else None})
        self.send_json(200, {"object": "list", "data": [
            {"id": m, "object": "model", "owned_by": "stand-in", "context_length": c} for m, c in self.state.models]})

    @staticmethod
    def gemini_model(model, ctx):
        return {"name": "models/" + model, "displayName": model, "inputTokenLimit": ctx,
                "supportedGenerationMethods": ["generateContent", "streamGenerateContent"]}

    # -- llama.cpp slot cache
    def slot_action(self, sid, action, body):
        llama = self.state.llama
        if not llama.slot_dir:
            return self.error("openai", 501, "This server does not support slots action. "
                                             "Start it with `--slot-save-path`")
        if sid >= len(llama.slots):
            return self.error("openai", 400, "Invalid slot ID")
        slot = llama.slots[sid]
        filename = body.get("filename", "")
        if action in ("save", "restore") and (not filename or "/" in filename or "\\" in filename
                                              or filename.startswith(".")):
            return self.error("openai", 400, "Invalid filename")
        target = os.path.join(llama.slot_dir, filename)
        started = time.time()
        if action == "save":
            data = json.dumps({"model": llama.model_path, "prompt": slot.cached}).encode()
            with open(target, "wb") as f:
                f.write(data)
            return self.send_json(200, {"id_slot": sid, "filename": filename, "n_saved": tokens_of(slot.cached),
                                        "n_written": len(data),
                                        "timings": {"save_ms": (time.time() - started) * 1000}})
        if action == "restore":
            try:
                with open(target, "rb") as f:
                    data = f.read()
                saved = json.loads(data)
            except (OSError, ValueError):
                return self.error("openai", 400, "Unable to restore slot, no available space in KV cache "
                                                 "or invalid slot save file")
            if saved.get("model") != llama.model_path:
                return self.error("openai", 400, "slot file was saved with another model")
            slot.cached = saved.get("prompt", "")
            return self.send_json(200, {"id_slot": sid, "filename": filename,
                                        "n_restored": tokens_of(slot.cached), "n_read": len(data),
                                        "timings": {"restore_ms": (time.time() - started) * 1000}})
        if action == "erase":
            n = tokens_of(slot.cached)
            slot.cached = ""
            return self.send_json(200, {"id_slot": sid, "n_erased": n})
        self.error("openai", 400, "Invalid action")

    # -- chat
    def chat(self, protocol, body, conv, model):
        llama = self.state.llama
        if llama and not llama.loaded:
            return self.error(protocol, 503, "Loading model")
        ctx = self.state.ctx_of(model)
        if ctx is None:
            if protocol == "gemini":
                return self.error(protocol, 404, "models/%s is not found for API version v1beta" % model)
            return self.error(protocol, 404, "The model `%s` does not exist" % model,
                              extra={"code": "model_not_found"})
        prompt = conv.prompt_text()
        n_prompt = tokens_of(prompt)
        if n_prompt > ctx:
            if protocol == "anthropic":
                return self.error(protocol, 400, "prompt is too long: %d tokens > %d maximum" % (n_prompt, ctx))
            if protocol == "gemini":
                return self.error(protocol, 400, "The input token count (%d) exceeds the maximum number of "
                                                 "tokens allowed (%d)." % (n_prompt, ctx))
            return self.error(protocol, 400, "the request exceeds the available context size, try increasing it",
                              extra={"type": "exceed_context_size_error", "n_prompt_tokens": n_prompt,
                                     "n_ctx": ctx})
        reply = plan(conv, self.state.reasoning)
        if reply.error:
            status, message, after = reply.error
            return self.error(protocol, status, message, after)
        cut_to(reply, conv.max_tokens)
        slot = task = None
        # Headers first, then the prompt is taken in (its progress lines in the log), then the answer streams.
        self.start_stream()
        if llama:
            with self.state.lock:
                slot = llama.free_slot()
                task = llama.process_prompt(slot, prompt)
        n_out = tokens_of(reply.thinking + reply.text + (reply.call[1] if reply.call else ""))
        try:
            getattr(self, "stream_" + protocol)(body, conv, model, reply, n_prompt, n_out)
        finally:
            if llama:
                llama.finish(slot, task, n_prompt, n_out)

    def stream_openai(self, body, conv, model, reply, n_prompt, n_out):
        cid = call_id("chatcmpl-", model, reply.text, len(conv.turns))
        created = int(time.time())

        def send(delta, finish=None, **extra):
            obj = {"id": cid, "object": "chat.completion.chunk", "created": created, "model": model,
                   "choices": [{"index": 0, "delta": delta, "finish_reason": finish}]}
            obj.update(extra)
            self.chunk("data: %s\n\n" % json.dumps(obj))

        send({"role": "assistant", "content": None})
        for p in pieces(reply.thinking):
            send({"reasoning_content": p})
        for p in pieces(reply.text):
            send({"content": p})
        if reply.call:
            name, args = reply.call
            half = len(args) // 2
            send({"tool_calls": [{"index": 0, "id": call_id("call_", name, args, len(conv.turns)), "type": "function",
                                  "function": {"name": name, "arguments": ""}}]})
            send({"tool_calls": [{"index": 0, "function": {"arguments": args[:half]}}]})
            send({"tool_calls": [{"index": 0, "function": {"arguments": args[half:]}}]})
        timings = {"prompt_n": n_prompt, "predicted_n": n_out} if self.state.llama else None
        send({}, reply.finish, **({"timings": timings} if timings else {}))
        if (body.get("stream_options") or {}).get("include_usage"):
            self.chunk("data: %s\n\n" % json.dumps({
                "id": cid, "object": "chat.completion.chunk", "created": created, "model": model, "choices": [],
                "usage": {"prompt_tokens": n_prompt, "completion_tokens": n_out,
                          "total_tokens": n_prompt + n_out}}))
        self.chunk("data: [DONE]\n\n")
        self.end_stream()

    def stream_anthropic(self, body, conv, model, reply, n_prompt, n_out):
        def send(event, obj):
            obj["type"] = event
            self.chunk("event: %s\ndata: %s\n\n" % (event, json.dumps(obj)))

        send("message_start", {"message": {
            "id": call_id("msg_", model, reply.text, len(conv.turns)), "type": "message", "role": "assistant",
            "model": model, "content": [], "stop_reason": None,
            "usage": {"input_tokens": n_prompt, "output_tokens": 1}}})
        index = 0
        if reply.thinking:
            send("content_block_start", {"index": index, "content_block": {"type": "thinking", "thinking": ""}})
            for p in pieces(reply.thinking):
                send("content_block_delta", {"index": index, "delta": {"type": "thinking_delta", "thinking": p}})
            signature = base64.b64encode(hashlib.sha256(reply.thinking.encode()).digest()).decode()
            send("content_block_delta", {"index": index, "delta": {"type": "signature_delta",
                                                                   "signature": signature}})
            send("content_block_stop", {"index": index})
            index += 1
        if reply.text:
            send("content_block_start", {"index": index, "content_block": {"type": "text", "text": ""}})
            for p in pieces(reply.text):
                send("content_block_delta", {"index": index, "delta": {"type": "text_delta", "text": p}})
            send("content_block_stop", {"index": index})
            index += 1
        if reply.call:
            name, args = reply.call
            half = len(args) // 2
            send("content_block_start", {"index": index, "content_block": {
                "type": "tool_use", "id": call_id("toolu_", name, args, len(conv.turns)), "name": name, "input": {}}})
            for p in (args[:half], args[half:]):
                send("content_block_delta", {"index": index, "delta": {"type": "input_json_delta",
                                                                       "partial_json": p}})
            send("content_block_stop", {"index": index})
        stop = {"tool_calls": "tool_use", "length": "max_tokens"}.get(reply.finish, "end_turn")
        send("message_delta", {"delta": {"stop_reason": stop, "stop_sequence": None},
                               "usage": {"output_tokens": n_out}})
        send("message_stop", {})
        self.end_stream()

    def stream_gemini(self, body, conv, model, reply, n_prompt, n_out):
        def send(parts, finish=None, out=0):
            cand = {"content": {"role": "model", "parts": parts}, "index": 0}
            if finish:
                cand["finishReason"] = finish
            obj = {"candidates": [cand], "modelVersion": model,
                   "usageMetadata": {"promptTokenCount": n_prompt, "candidatesTokenCount": out,
                                     "totalTokenCount": n_prompt + out}}
            self.chunk("data: %s\r\n\r\n" % json.dumps(obj))

        if reply.thinking and getattr(conv, "include_thoughts", False):
            send([{"text": reply.thinking, "thought": True}])
        texts = pieces(reply.text)
        for i, p in enumerate(texts):
            last = i == len(texts) - 1 and not reply.call
            send([{"text": p}], ("MAX_TOKENS" if reply.finish == "length" else "STOP") if last else None,
                 n_out if last else 0)
        if reply.call:
            name, args = reply.call
            part = {"functionCall": {"name": name, "args": json.loads(args)}}
            if conv.thinking:
                part["thoughtSignature"] = base64.b64encode(hashlib.sha256(args.encode()).digest()).decode()
            send([part], "STOP", n_out)
        elif not texts:
            send([{"text": ""}], "STOP", n_out)
        self.end_stream()


def serve(state, host, port, on_listen=None):
    Handler.state = state
    server = ThreadingHTTPServer((host, port), Handler)
    server.daemon_threads = True
    if on_listen:
        on_listen(server.server_address[1])
    return server


def parse_models(specs):
    models = []
    for spec in specs:
        name, _, ctx = spec.rpartition(":") if re.search(r":\d+$", spec) else (spec, "", "")
        models.append((name, int(ctx) if ctx else 8192))
    return models


def main(argv):
    ap = argparse.ArgumentParser(description="Stand-in LLM server (OpenAI-compatible, Anthropic, Gemini).")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--model", action="append", default=[], help="ID[:CTX], repeatable (CTX default 8192)")
    ap.add_argument("--reasoning", choices=["on", "off", "auto"], default="auto")
    args = ap.parse_args(argv)
    if args.host not in ("127.0.0.1", "localhost", "::1"):
        ap.error("the stand-in only listens on loopback")
    state = State(parse_models(args.model or ["stand-in:8192"]), args.reasoning)
    server = serve(state, args.host, args.port,
                   lambda port: log("listening on http://%s:%d" % (args.host, port)))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main(sys.argv[1:])
