[b]SimpleList log[/b]
