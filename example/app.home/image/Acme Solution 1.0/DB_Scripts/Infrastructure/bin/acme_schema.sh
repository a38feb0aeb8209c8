#!/bin/bash
# Example SQL generator (image content): writes the change-sets in ./<name>/<version>.sql that the
# database does not hold yet, preceded by the env file's values as psql variables (\set KEY 'value').
set -e
for a in "$@"; do
  case "$a" in
    -env=*) env="${a#-env=}" ;; -out=*) out="${a#-out=}" ;; -summary=*) summary="${a#-summary=}" ;;
    -db=*) db="${a#-db=}" ;; -user=*) user="${a#-user=}" ;; -password=*) password="${a#-password=}" ;;
    -new) new=1 ;;
  esac
done
vars=""
while IFS= read -r line || [ -n "$line" ]; do
  case "$line" in ''|'#'*|';'*) continue ;; esac
  key="${line%%=*}"; key="${key#^}"; val="${line#*=}"
  [[ "$val" == \"*\" ]] && val="${val:1:${#val}-2}"
  val="${val//\\/\\\\}"; val="${val//\'/\'\'}"
  vars+="\\set $key '$val'"$'\n'
done < "$env"
dbver=""
if [ -z "$new" ]; then
  # -db=jdbc:postgresql://HOST:PORT/NAME: read the newest version the schema holds
  hp="${db#jdbc:postgresql://}"; host="${hp%%:*}"; rest="${hp#*:}"
  dbver=$(printf '%s%s\n' "$vars" "SELECT to_regclass(format('%I.db_version', :'SCHEMA')) IS NOT NULL AS has \gset
\if :has
SELECT version FROM :\"SCHEMA\".db_version ORDER BY string_to_array(version, '.')::int[] DESC LIMIT 1;
\endif" | PGPASSWORD="$password" psql -X -q -A -t -v ON_ERROR_STOP=1 -h "$host" -p "${rest%%/*}" -U "$user" -d "${rest#*/}")
fi
versions=$(cd "${0%.sh}" && ls *.sql | sed 's/\.sql$//' | sort -V)
last=$(echo "$versions" | tail -1); inserted=""
{
  printf '%s' "$vars"
  for v in $versions; do
    if [ -z "$dbver" ] || [ "$(printf '%s\n%s\n' "$dbver" "$v" | sort -V | tail -1)" != "$dbver" ]; then
      cat "${0%.sh}/$v.sql"
      echo "\\set version '$v'"
      echo "INSERT INTO :\"SCHEMA\".db_version (version) VALUES (:'version');"
      inserted+="${inserted:+, }\"$v\""
    fi
  done
} > "$out"
if [ -n "$summary" ]; then
  printf '{"hasOutput": %s, "insertedVersions": [%s], "lastCMIversion": "%s", "lastDBversion": %s}\n' \
    "$([ -n "$inserted" ] && echo true || echo false)" "$inserted" "$last" "$([ -n "$dbver" ] && echo "\"$dbver\"" || echo null)" > "$summary"
fi
