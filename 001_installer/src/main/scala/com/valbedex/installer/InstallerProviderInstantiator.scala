/*
 * Names the function type from an installer configuration to its InstallerProvider, so
 * instantiators can be passed and required by type.
 */
package com.valbedex.installer

trait InstallerProviderInstantiator extends (InstallerConfiguration => InstallerProvider)
