/*
 * Runs the workflow engine end to end through the controller from ControllerFixture. Each test
 * saves scripts and workflows to the stores, then either starts a run or lets the scheduler pick
 * one up. It polls with eventually until the run leaves RUNNING, then checks node states, the
 * saved conversation, the stored run and the schedule fields. chain links the given nodes in the
 * order given. Recorder forwards the engine's LLM traffic to llmPort and keeps each request body,
 * so a test can inspect the prompts that were sent.
 */
package io.apis.ai.engine

import io.apis.ai.engine.ControllerFixture.close
import io.apis.ai.engine.ControllerFixture.controller
import io.apis.ai.engine.ControllerFixture.eventually
import io.apis.ai.engine.ControllerFixture.llmPort
import io.apis.ai.engine.ControllerFixture.useStandIn
import io.apis.ai.model.CustomScript
import io.apis.ai.model.MessageKind
import io.apis.ai.model.ScriptArgBinding
import io.apis.ai.model.ScriptArgSource
import io.apis.ai.model.ScriptArgument
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowEdge
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.model.WorkflowSchedule
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.RunStore
import io.apis.ai.storage.ScriptStore
import io.apis.ai.storage.WorkflowStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class WorkflowRunTest {

    /**
     * Builds a straight-line workflow: zipWithNext pairs each node with the next one, so nodes a,
     * b, c give the edges a to b and b to c, and a single node gives no edges.
     */
    private fun chain(id: String, title: String, vararg nodes: WorkflowNode) = Workflow(
        id = id, title = title, nodes = nodes.toList(),
        edges = nodes.toList().zipWithNext { a, b -> WorkflowEdge(a.id, b.id) },
    )

    /** Passes every request on to the LLM stand-in and keeps its body in [requests]. */
    private class Recorder : AutoCloseable {
        // A concurrent queue, because the exchange handler runs on the HttpServer's threads while
        // the test reads the queue from its own thread.
        val requests = ConcurrentLinkedQueue<String>()
        private val client = HttpClient.newHttpClient()
        // Port 0 lets the system choose a free loopback port, which is read back into port after
        // start; a backlog of 0 means the system default.
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes().also { requests += String(it) }
                // Forwards to the same path and query on llmPort with the original method; the
                // Content-Type is always sent as JSON, whatever the engine sent.
                val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$llmPort${ex.requestURI}"))
                    .method(ex.requestMethod, HttpRequest.BodyPublishers.ofByteArray(body)).header("Content-Type", "application/json").build()
                val answer = client.send(request, HttpResponse.BodyHandlers.ofByteArray())
                answer.headers().firstValue("Content-Type").ifPresent { ex.responseHeaders.add("Content-Type", it) }
                // Headers must go out before the body; the length comes from the fully buffered
                // answer, and the status is the one the LLM server returned.
                ex.sendResponseHeaders(answer.statusCode(), answer.body().size.toLong())
                ex.responseBody.use { it.write(answer.body()) }
            }
            start()
        }
        val port = server.address.port
        override fun close() = server.stop(0)
    }

    @Test
    fun `a workflow with input, two AI nodes, a sub-workflow and a script runs to its end and its run is saved`() {
        val recorder = Recorder()
        // Points the engine at the Recorder's port, so every LLM call in this test passes through
        // it and is recorded.
        useStandIn(recorder.port)
        val file = Files.createTempFile("wf", ".sh")
        // The escaped dollars keep $1 and $2 literal, so the script echoes its first two arguments
        // after a prefix; its output therefore ends with the value bound to a2.
        Files.writeString(file, "echo \"skript:\$1:\$2\"\n")
        val script = CustomScript(
            id = "s-wf", name = "Ablage", path = file.toString(),
            arguments = listOf(ScriptArgument("a1", "ziel", description = "Zielordner"), ScriptArgument("a2", "fest")),
        )
        ScriptStore.save(script)
        WorkflowStore.save(
            chain("wf-sub", "Unterablauf", WorkflowNode("sub-start", WorkflowNodeType.START, "Start"), WorkflowNode("sub-a", title = "Prüfen", prompt = "Prüfe das Ergebnis")),
        )
        WorkflowStore.save(
            chain(
                "wf-main", "Hauptablauf",
                WorkflowNode("in", WorkflowNodeType.INPUT, "Eingabe"),
                WorkflowNode("ai1", title = "Sammeln", prompt = "Sammle Ideen"),
                WorkflowNode("ai2", title = "Ordnen", prompt = "Ordne die Ideen"),
                WorkflowNode("sub", WorkflowNodeType.SUBWORKFLOW, "Unter", subWorkflowId = "wf-sub"),
                WorkflowNode(
                    "sc", WorkflowNodeType.SCRIPT, "Ablegen", scriptId = "s-wf",
                    scriptArgBindings = mapOf(
                        "a1" to ScriptArgBinding(ScriptArgSource.AI),
                        "a2" to ScriptArgBinding(ScriptArgSource.FIXED, "X"),
                    ),
                ),
            ),
        )
        val c = controller()
        // startWorkflow does not wait for the run to finish; the run id is taken from
        // activeWorkflowRunId while the run goes on in the background.
        c.startWorkflow("wf-main", "Urlaub am Meer")
        val runId = c.activeWorkflowRunId!!
        // Waits up to 60 seconds for the run to leave RUNNING; if the status check then fails, the
        // run's error message becomes the assert message.
        val run = eventually(60_000) { c.workflowRuns[runId]?.takeIf { it.status != WorkflowRunStatus.RUNNING } }
        assertEquals(WorkflowRunStatus.DONE, run.status, run.errorMessage)
        // Nodes inside a sub-workflow are keyed by the calling node's id, two colons and the inner
        // id. That gives the five main nodes plus sub::sub-start and sub::sub-a.
        assertEquals(setOf("in", "ai1", "ai2", "sub", "sc", "sub::sub-start", "sub::sub-a"), run.nodeStates.keys)
        assertTrue(run.nodeStates.values.all { it.status == WorkflowRunStatus.DONE })
        // The stored run is polled as well, because it may be written after the in-memory run has
        // already finished.
        assertEquals(WorkflowRunStatus.DONE, eventually { RunStore.load(runId) }.status)

        val messages = ConversationStore.load(run.conversationId!!)!!.messages
        assertEquals("Urlaub am Meer", messages.first().content)
        val scriptMessage = messages.single { it.kind == MessageKind.SCRIPT }
        // a2 is FIXED to X, so the script output must end with :X; the AI-filled a1 varies, so it
        // is not checked.
        assertTrue(scriptMessage.content.trimEnd().endsWith(":X"), scriptMessage.content)
        assertFalse(scriptMessage.isError)
        // The AI that fills the script's arguments is told what each one is for.
        assertTrue(recorder.requests.any { "- ziel [erforderlich]: Zielordner" in it })
        assertNotNull(WorkflowStore.load("wf-main")!!.lastRunAt)
        c.close()
        recorder.close()
    }

    @Test
    fun `a sub-workflow that calls its caller fails the run with a cycle error`() {
        useStandIn()
        val start = WorkflowNode("st", WorkflowNodeType.START, "Start")
        WorkflowStore.save(chain("wf-a", "A", start, WorkflowNode("to-b", WorkflowNodeType.SUBWORKFLOW, "B", subWorkflowId = "wf-b")))
        WorkflowStore.save(chain("wf-b", "B", start, WorkflowNode("to-a", WorkflowNodeType.SUBWORKFLOW, "A", subWorkflowId = "wf-a")))
        val c = controller()
        // Runs with an empty input text; only the cycle between the two workflows matters here.
        c.startWorkflow("wf-a", "")
        val runId = c.activeWorkflowRunId!!
        val run = eventually(60_000) { c.workflowRuns[runId]?.takeIf { it.status != WorkflowRunStatus.RUNNING } }
        assertEquals(WorkflowRunStatus.ERROR, run.status)
        // wf-a calls wf-b, which calls wf-a again. The error lands on the nested node to-b::to-a,
        // where wf-a would be entered a second time.
        assertTrue(run.nodeStates.getValue("to-b::to-a").error!!.startsWith("Cycle detected"))
        c.close()
    }

    @Test
    fun `a due scheduled run starts, advances its next run and reports its end`() {
        useStandIn()
        val now = System.currentTimeMillis()
        fun scheduled(id: String, title: String, schedule: WorkflowSchedule) = WorkflowStore.save(
            chain(id, title, WorkflowNode("$id-in", WorkflowNodeType.INPUT, "Eingabe"), WorkflowNode("$id-ai", title = "Bericht", prompt = "Schreibe den Bericht"))
                .copy(schedule = schedule),
        )
        // Runs every five minutes and was due a minute ago, so the scheduler should start it as
        // soon as the controller exists.
        scheduled("wf-cron", "Nachtlauf", WorkflowSchedule("*/5 * * * *", inputText = "Bericht", nextRunAt = now - 60_000))
        // Missed while the program was closed and not to be caught up: only the next run moves on.
        scheduled("wf-skip", "Verpasst", WorkflowSchedule("0 3 * * *", catchUpMissed = false, nextRunAt = now - 60_000))
        // An expression that no longer parses runs once more and then switches its schedule off.
        scheduled("wf-bad", "Kaputt", WorkflowSchedule("61 * * * *", nextRunAt = now - 60_000))
        val c = controller()
        val finished = ConcurrentHashMap<String, Boolean>()
        // The title reported here is the workflow title followed by fertig, as the map below
        // shows; the flag is true only when the run failed.
        c.setOnScheduledRunFinished { title, _, error -> finished[title] = error }
        // Exactly two reports are expected, from wf-cron and wf-bad; wf-skip is moved forward
        // without running.
        eventually(60_000) { finished.takeIf { it.size == 2 } }
        assertEquals(mapOf("Nachtlauf fertig" to false, "Kaputt fertig" to false), finished.toMap())
        val next = WorkflowStore.load("wf-cron")!!.schedule!!.nextRunAt
        // next must lie on the cron grid. Stepping back five minutes and asking nextAfter again
        // must give the same time, e.g. a next of 12:05 gives 12:00, and nextAfter of 12:00 is
        // 12:05.
        assertEquals(CronExpression.nextAfter("*/5 * * * *", next - 5 * 60_000), next)
        assertTrue(next > now)
        // wf-skip only gets its nextRunAt moved to the first 03:00 after now; it has no run and
        // its lastRunAt stays null.
        assertEquals(CronExpression.nextAfter("0 3 * * *", now), WorkflowStore.load("wf-skip")!!.schedule!!.nextRunAt)
        assertTrue(c.workflowRuns.values.none { it.workflowId == "wf-skip" })
        assertNotNull(WorkflowStore.load("wf-cron")!!.lastRunAt)
        assertNull(WorkflowStore.load("wf-skip")!!.lastRunAt)
        val bad = WorkflowStore.load("wf-bad")!!.schedule!!
        assertFalse(bad.enabled)
        // A switched-off schedule keeps nextRunAt at 0, so it is never due again.
        assertEquals(0L, bad.nextRunAt)
        c.close()
    }

    @Test
    fun `stopping a run ends the script of its sub-workflow at once and the run stays cancelled`() {
        useStandIn()
        // Reserves a path and deletes the file; the script creates it again as a sign that it has
        // started.
        val started = Files.createTempFile("wf", ".started").also { Files.delete(it) }
        val file = Files.createTempFile("wf", ".sh")
        // The 30 second sleep outlasts the waits below, so only the cancel can end the script in
        // time.
        Files.writeString(file, "touch '$started'\nsleep 30\n")
        ScriptStore.save(CustomScript(id = "s-slow", name = "Warten", path = file.toString()))
        WorkflowStore.save(chain("wf-slow", "Warten", WorkflowNode("st", WorkflowNodeType.START, "Start"), WorkflowNode("sc", WorkflowNodeType.SCRIPT, "Warten", scriptId = "s-slow")))
        WorkflowStore.save(chain("wf-stop", "Aufrufer", WorkflowNode("in", WorkflowNodeType.INPUT, "Eingabe"), WorkflowNode("sub", WorkflowNodeType.SUBWORKFLOW, "Unter", subWorkflowId = "wf-slow")))
        val c = controller()
        c.startWorkflow("wf-stop", "")
        val runId = c.activeWorkflowRunId!!
        // Cancelling only after the script has started makes the test end a live process, not a
        // run stopped before its script.
        eventually { started.takeIf { Files.exists(it) } }
        c.cancelWorkflowRun(runId)
        // The script is ended with the run, not left running until its sleep is over.
        eventually(10_000) { true.takeIf { ProcessHandle.allProcesses().noneMatch { file.toString() in it.info().commandLine().orElse("") } } }
        // Gives a late status update from the ending script a second to appear before the statuses
        // are checked.
        Thread.sleep(1_000)
        val run = c.workflowRuns.getValue(runId)
        assertEquals(WorkflowRunStatus.CANCELLED, run.status)
        // The calling SUBWORKFLOW node is cancelled as well, not only the script inside it.
        assertEquals(WorkflowRunStatus.CANCELLED, run.nodeStates.getValue("sub").status)
        c.close()
    }
}
