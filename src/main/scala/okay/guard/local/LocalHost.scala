package okay
package guard
package local

import okay.effects.json.{Descent, Json}
import okay.guard.{Action, AgentDef, Decider, Host, HttpServer, Payments, PolicyText, Providers, Rules, ServerDef, ServerLink}
import okay.guard.http.RestServer
import okay.guard.Webhook
import okay.guard.policy.{Deciders, PolicyFiles}
import okay.policy.Compiled
import okay.policy.Hook
import scala.collection.mutable.{ Map => MMap }

/* The host on this machine: the files it reads and writes, the outside policy if one was
   switched on, the model providers it speaks to and the webhooks it delivers to. */
class LocalHost(os : Os, o : Options, say : String => Unit) extends Host
{
  // -- Where things live on disk ----------------------------------------------

  val home = o.home.getOrElse(os.join(os.userHome, ".okay-guard"))
  private val agentsDir = os.join(home, "agents")
  private val resultsDir = os.join(home, "results")

  // What a decider remembers, kept in a file per key under home/state.
  override val keeping : Option[Keeping] = Some( new Keeping
  {
    private def file(key : String) =
      // Any character outside letters, digits, "_", "." and "-" becomes "_", so the key
      // "agent/one" is kept in "agent_one.json" inside home/state.
      os.join( os.join(home, "state"), key.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json" )

    def read(key : String) = os.read(file(key))
    def write(key : String, text : String) = os.write(file(key), text)
  })

  // -- Deciders ---------------------------------------------------------------

  // One decider per agent, rebuilt only when the agent's policy has changed.
  private val deciders = MMap[String, (Language, Decider)]()

  // The rules file, when one is given and it is not a .policy file.
  val policy = o.rules
    .filterNot(_.endsWith(".policy"))
    .map(f => readJson(f).flatMap(Policy.read))
    .flatMap
    {
      // A file that is missing, is not JSON or does not read as a policy is told in one line, and
      // ends the program when a command is guarded outside the studio. o.rules is always set here.
      case Left(e) =>
        log("the rules in " + o.rules.get + " do not read: " + e)
        if( !outsideIsChosen ) os.exit(2)
        None

      case Right(p) => Some(p)
    }

  // The rules of that file, or none.
  val outsideRules : List[Rule] = policy.fold(List[Rule]())(_.rules)

  /* The outside policy, as its text and its compiled form: only when a command is run
     outside the studio. A policy that does not load ends the program. */
  private var outside : Option[(String, Compiled)] =
    // The same condition as outsideIsChosen: with no command, or in the studio, there is no
    // outside policy.
    if( o.command.isEmpty || o.studio ) None
    else
    {
      val text = o.rules.map { f =>
        if( f.endsWith(".policy") )
          os.read(f).getOrElse {
            log(s"no file $f")
            os.exit(2)
            ""
          }
        else
          // With no rules file, outsideRules is empty and the policy is built from no rules.
          PolicyText.of("rules", outsideRules)
      }.getOrElse( PolicyText.of("rules", outsideRules) )

      PolicyFiles.load(text) match
      {
        case Left(e) =>
          log(o.rules.getOrElse("the policy") + ":\n" + e)
          os.exit(2)
          None

        case Right(p) =>
          o.rules.foreach( f => log("the policy: " + f + " (okay-policy: each decision explained, its certificate in the journal)") )
          Some(text -> p)
      }
    }

  // The journal, pruned to the days kept when that is asked.
  val journalFiles = new JournalFiles(os, home)
  // Pruning runs at construction, before anything new is journaled.
  o.keep.foreach(d => journalFiles.prune(d, os.now))

  // What a headless run does with each result; nothing until it is set.
  var printed : (String, TestResult) => Unit = (_, _) => ()

  // -- Reading----------------------------------------------------------

  private def write(f : String, j : Json) = os.write(f, Json.pretty(j))

  private def readJson(f : String) = os.read(f).toRight("no file").flatMap( t => Descent.parse(t).left.map(_.message) )

  def agents =
    os.list(agentsDir).filter( _.endsWith(".json") ).flatMap {
      f =>
        readJson(os.join(agentsDir, f)).flatMap( AgentDef.read ) match
        {
          case Right(a) => Some(a)

          case Left(e) =>
            log("the agent in " + f + " does not read: " + e)
            None
        }
    }

  def results = agents.map {
    a =>
      // A missing, unreadable or non-object results file gives the agent an empty bank.
      val bank = readJson(os.join(resultsDir, a.name + ".json")).toOption.collect
        { case Json.Obj(fs) => fs.toMap }.getOrElse( Map[String, Json]() )
      a.name -> bank
  }.toMap

  def saveAgent(a : AgentDef) =
    write( os.join(agentsDir, a.name + ".json"), a.json )

  // An agent's file and its results go together.
  def deleteAgent(name : String) =
    List(agentsDir, resultsDir).foreach( d => os.remove( os.join(d, name + ".json") ) )

  def saveResults(agent : String, rs : Map[String, Json]) =
    write( os.join(resultsDir, agent + ".json"), Json.Obj(rs.toVector) )

  // The meeting keys, one per agent.
  private def meetFile = os.join(home, "meet.json")

  def meets =
    readJson(meetFile).toOption.collect
      { case Json.Obj(fs) => fs.collect { case (agent, Json.Str(key)) => agent -> key }.toMap }
      .getOrElse( Map[String, String]() )

  def setMeet(agent : String, key : String) =
    write( meetFile, Json.Obj( (meets + (agent -> key)).toVector.map { case (a, k) => a -> Json.Str(k) } ) )

  // Made and saved the first time an agent has none.
  def meetKey(agent : String) =
    // Each call rereads meet.json, and setMeet rewrites the whole file with the new key added.
    meets.getOrElse( agent, { val k = os.randomHex(16) ; setMeet(agent, k) ; k } )

  // The agent a key has been given to.
  def agentOfKey(key : String) =
    // If two agents hold the same key, which one is returned depends on the map's order.
    meets.collectFirst { case (a, k) if k == key => a }

  // -- The outside policy -----------------------------------------------------

  override def outsideIsChosen = o.command.isEmpty || o.studio

  def language() = outside.map(_._2)

  override def outsideWebhooks =
    language().fold( Map[String, Webhook]() )(_.checked.webhooks.map
    {
      case (s, Hook.Url(u)) => s -> Webhook(Some(u), None)
      case (s, Hook.Env(v)) => s -> Webhook(None, Some(v))
    })

  /* Delivered to the hook's address, or to the one in its environment variable; tried
     again after five and after thirty seconds. */
  override def deliver(name : String, hook : Webhook, payload : Json) : Unit =
    // A fixed address wins over the variable, which is read at each delivery rather than when the
    // hook is made.
    hook.url.orElse( hook.env.flatMap( os.env(_) ) ) match
    {
      case None =>
        log("the webhook " + name + ": " + hook.env.fold("no address")( _ + " is not set" ))

      // Up to three tries: at once, 5 s after the first failure, then 30 s after the second.
      case Some(url) => attempt(url, payload, name, List(5000, 30000))
    }

  // The text of the outside policy.
  override def outsideLanguage = outside.map(_._1)

  override def resetState(agent : String) =
  {
    // The kept state becomes an empty JSON array, and dropping the decider makes the next call
    // build a fresh one.
    keeping.foreach( _.write(agent, "[]") )
    deciders -= agent
  }

  // The agent's decider, made once and kept until its policy changes.
  override def decider(a : AgentDef, invoke : (String, Json, Either[String, Json] => Unit) => Unit, caller : Action => String) : Option[Decider] =
    a.language.map {
      language =>
        // A cached decider is reused only while its language's policy equals the agent's current
        // one.
        deciders.get(a.name)
          .filter { case (l, _) => l.policy == language.policy }
          .map(_._2)
          .getOrElse
          {
            val d = Deciders.of(language, invoke, caller, keeping.map(_ -> a.name))(using os.ec)
            deciders(a.name) = (language, d)
            d
          }
    }

  /* Writes the rules back to the rules file, as a policy when the file held one, and makes
     them the outside policy. */
  override def saveOutsideRules(rules : List[Rule]) =
  {
    o.rules.foreach { f =>
      write(f, policy match {
          // A file with cases or a name other than "rules" is kept as a policy; otherwise it is
          // written as plain rules.
          case Some(p) if p.cases.nonEmpty || p.name != "rules" => p.copy(rules = rules).json
          case _ => Rules.json(rules)
        })
    }

    val text = PolicyText.of("rules", rules)
    // If the new text does not load, the previous outside policy stays in force.
    PolicyFiles.load(text).foreach( p => outside = Some(text -> p) )
  }

  // -- Waking things up -------------------------------------------------------

  // A payments server is simulated; the others are reached by OpenAPI, HTTP or a process.
  def server(d : ServerDef, router : Router) : ServerLink =
    // The payments command is checked first, so it is simulated even when it has an OpenAPI
    // description or a URL.
    if( d.command == Payments.command ) new SimServer(d, router, os)
    else if( d.openapi.nonEmpty ) new RestServer(d, router, os, os)
    else if( d.url.nonEmpty ) new HttpServer(d, router, os, os)
    else new ProcessServer(os, d.name, d.command, router, false)

  // The providers that need no key, or whose key is set.
  def keyed =
    // A provider with no key variable is always kept, since forall on None is true.
    Providers.names.filter { p => Providers.keys.get(p).forall( os.env(_).nonEmpty ) }

  // Asks a provider's model; its base address and key come from the environment.
  def model(request : ModelRequest, answer : Either[String, ModelReply] => Unit) =
  {
    import request.spec.provider

    val call = Providers.request(request,
      os.env( Providers.baseVariable(provider) ).getOrElse( Providers.bases(provider) ),
      Providers.keys.get(provider).flatMap( os.env(_) ).getOrElse("") )

    os.apply(call.url, call.headers, Json.print(call.body))(_ match {
        case Left(e) => answer( Left(provider + " could not be reached: " + e) )
        case Right((status, _, text)) => answer( Providers.reply(provider, status, text) )
      })
  }

  def later(ms : Int)(f : => Unit) = os.later(ms)(f)
  def now = os.now
  def log(s : String) = say(s)

  // Commands may not be changed when serving on the LAN.
  override def mayChangeCommands = !o.lan

  override def journal(record : Json) =
  {
    journalFiles.append(record, os.now)
  }

  // Keeps a policy's text under its hash.
  override def keepPolicy(hash : String, text : String) =
    journalFiles.keepPolicy(hash, text)

  // Only a headless run prints results.
  override def result(agent : String, r : TestResult) =
    if( o.headless ) printed(agent, r)

  // ----------------------------------------------------------------------------

  // Tried until it is delivered, waiting the given times between tries; the last failure is logged.
  private def attempt(url : String, payload : Json, name : String, left : List[Int]) : Unit =
    os.apply(url, List("content-type" -> "application/json"), Json.print(payload))(_ match
    {
      // Only a 2xx status counts as delivered; 204 / 100 is 2, while 301 or 404 leads to a retry.
      case Right((status, _, _)) if status / 100 == 2 => ()

      case h =>
        val why = h match
        {
          case Left(e) => e
          case Right((status, _, _)) => "HTTP " + status
        }

        left match
        {
          // Each retry drops the wait it used, so the list's length bounds the number of retries.
          case wait :: rest => os.later(wait)(attempt(url, payload, name, rest))
          case _ => log("the webhook " + name + " was not delivered: " + why)
        }
    })
}
