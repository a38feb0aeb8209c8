replace.host=${site.host}
