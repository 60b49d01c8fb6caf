#!/usr/bin/env bash
# Starts the backend stand-in in the foreground, listening on 443 of 127.0.0.1 and 127.0.0.2
# (root is needed for those ports). Its data is this folder; what it writes goes to target/backend.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work=${BACKEND_WORK:-$here/../../target/backend}
bash "$here/keys.sh" "$work"
exec java "$here/Backend.java" "$here" "$work"
