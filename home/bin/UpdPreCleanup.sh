#!/bin/sh
# Runs in bin/ before the Update Manager lays a pack (UpgradeManagerService.handlePatchRename). The
# Update Manager stand-in keeps no work files between runs, so there is nothing to clear.
echo "UpdPreCleanup: nothing to clean up"
