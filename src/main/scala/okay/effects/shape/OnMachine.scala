package okay.effects.shape

import okay.effects.machine.Machine

/**
 * The list type that `Problem.render` joins into one message.
 */
type Problems = List[Problem]

/** The shape reader bound to the machine. */
val onMachine: Reading[Machine.type] = Reading ()(using Machine)

export onMachine.read
export onMachine.fromJson
export onMachine.answering
