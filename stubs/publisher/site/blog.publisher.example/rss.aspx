<?xml version="1.0" encoding="utf-8"?>
<rss version="2.0">
  <channel>
    <title>B&amp;H News</title>
    <item>
      <title>Summer catalogue</title>
      <link>http://blog.publisher.example/summer-catalogue</link>
      <description>The summer catalogue is out.</description>
    </item>
    <item>
      <title>Store hours</title>
      <link>http://blog.publisher.example/store-hours</link>
      <description>The store opens late on Mondays.</description>
    </item>
  </channel>
</rss>
