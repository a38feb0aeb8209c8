ais_config.max_threads=8
