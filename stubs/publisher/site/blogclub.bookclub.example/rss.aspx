<?xml version="1.0" encoding="utf-8"?>
<rss version="2.0">
  <channel>
    <title>Pure Enjoyment News</title>
    <item>
      <title>Book club picks for spring</title>
      <link>http://blogclub.bookclub.example/spring-picks</link>
      <description>Three books for small groups this spring.</description>
    </item>
    <item>
      <title>Meet the author of Running from God</title>
      <link>http://blogclub.bookclub.example/meet-yvonne</link>
      <description>An interview with Yvonne Young.</description>
    </item>
  </channel>
</rss>
