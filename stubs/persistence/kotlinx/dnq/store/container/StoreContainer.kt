// Stand-in for the persistence library's store container marker (the process has one store).
package kotlinx.dnq.store.container

interface StoreContainer
