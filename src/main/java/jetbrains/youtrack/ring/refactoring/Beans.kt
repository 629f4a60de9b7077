/*
 * Exposes the Spring bean named ringContextRefactoringContainer as a top-level property, looked up
 * on every read.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.charisma.refactoring.PluggedRefactoringContainer
import jetbrains.springframework.configuration.runtime.ServiceLocator

val ringContextRefactoringContainer: PluggedRefactoringContainer
    get() = ServiceLocator.getBean("ringContextRefactoringContainer") as PluggedRefactoringContainer
