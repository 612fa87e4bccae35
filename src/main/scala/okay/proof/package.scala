/*
 * Exposes the kernel's theorem type as Thm throughout the package.
 */
package okay.proof

type Thm = Kernel.Thm
