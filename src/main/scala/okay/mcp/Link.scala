package okay.mcp

import okay.effects.Effects

/** Sending and receiving lines: the transport of a client or a server, which the caller handles.
  * `Receive` answers `None` once the other side has hung up. */
sealed trait Link[X]
object Link:
  final case class Send[X](line: String, answer: Unit => X) extends Link[X]
  final case class Receive[X](answer: Option[String] => X) extends Link[X]

/** JSON-RPC messages over a [[Link]]. */
final class Links[F <: Effects & Singleton](val fx: F):
  import fx.!

  def sendRpc[R[_]](m: Rpc)(using fx.In[Link, R]): Unit ! R =
    fx.perform[Link](Link.Send(Rpc.encode(m), _ => ()))

  def receiveRpc[R[_]](using fx.In[Link, R]): Option[Either[Rpc.Failed, Rpc]] ! R =
    fx.perform[Link](Link.Receive(_.map(Rpc.decode)))
