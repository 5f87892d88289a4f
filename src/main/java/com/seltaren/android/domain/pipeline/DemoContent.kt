/*
 * Holds fixed sample sentences for three languages and hands one language's set to callers through
 * forLanguage. Each set is a read-only list of DemoLine values built once, when the object is
 * first accessed, so repeated calls return the same list instance. forLanguage matches codes
 * exactly and case-sensitively: "ja" gives Japanese, "en" gives English, "zh-Hans" or "zh-CN"
 * gives Chinese, and any other string, including "zh", "en-US" or an empty code, gives the
 * Japanese set. In every line, the words list follows the sentence's token order, and each
 * DemoWord takes five positional strings in the same order.
 */
package com.seltaren.android.domain.pipeline

/**
 * Built-in demo material for the first-run experience, one set of lines per
 * language (ja / en / zh).
 */
object DemoContent {
    /**
     * Six Japanese lines. Joining the first DemoWord argument of each word rebuilds the text
     * without its closing 。; for example, 今日+は+いい+天気+です+ね gives 今日はいい天気ですね. The reading is the
     * whole sentence in hiragana, with punctuation and spaces dropped and katakana also written as
     * hiragana, as in こーひー for コーヒー. For each word, the arguments are its hiragana, then a
     * romanization with macrons for long vowels, spelled by sound so は is "wa" and を is "o", then
     * an English gloss and a Chinese gloss. Particles get role labels such as "topic marker"
     * instead of translations.
     */
    val japanese = listOf(
        DemoLine(
            text = "今日はいい天気ですね。",
            reading = "きょうはいいてんきですね",
            en = "The weather is nice today, isn't it?",
            zh = "今天天气真好啊。",
            words = listOf(
                DemoWord("今日", "きょう", "kyō", "today", "今天"),
                DemoWord("は", "は", "wa", "topic marker", "主题助词"),
                DemoWord("いい", "いい", "ii", "good", "好"),
                DemoWord("天気", "てんき", "tenki", "weather", "天气"),
                DemoWord("です", "です", "desu", "is", "是"),
                DemoWord("ね", "ね", "ne", "right?", "吧"),
            ),
        ),
        DemoLine(
            text = "日本語を勉強しています。",
            reading = "にほんごをべんきょうしています",
            en = "I am studying Japanese.",
            zh = "我正在学习日语。",
            words = listOf(
                DemoWord("日本語", "にほんご", "nihongo", "Japanese", "日语"),
                DemoWord("を", "を", "o", "object marker", "宾语助词"),
                DemoWord("勉強", "べんきょう", "benkyō", "study", "学习"),
                DemoWord("して", "して", "shite", "doing", "做"),
                DemoWord("います", "います", "imasu", "am (progressive)", "正在"),
            ),
        ),
        DemoLine(
            text = "この映画はとても面白かったです。",
            reading = "このえいがはとてもおもしろかったです",
            en = "This movie was really interesting.",
            zh = "这部电影非常有意思。",
            words = listOf(
                DemoWord("この", "この", "kono", "this", "这个"),
                DemoWord("映画", "えいが", "eiga", "movie", "电影"),
                DemoWord("は", "は", "wa", "topic marker", "主题助词"),
                DemoWord("とても", "とても", "totemo", "very", "非常"),
                DemoWord("面白かった", "おもしろかった", "omoshirokatta", "was interesting", "有意思"),
                DemoWord("です", "です", "desu", "is", "是"),
            ),
        ),
        DemoLine(
            text = "駅まで歩いて行きましょう。",
            reading = "えきまであるいていきましょう",
            en = "Let's walk to the station.",
            zh = "我们走到车站吧。",
            words = listOf(
                DemoWord("駅", "えき", "eki", "station", "车站"),
                DemoWord("まで", "まで", "made", "until / as far as", "到"),
                DemoWord("歩いて", "あるいて", "aruite", "walking", "走"),
                DemoWord("行きましょう", "いきましょう", "ikimashō", "let's go", "去吧"),
            ),
        ),
        DemoLine(
            text = "コーヒーを一杯ください。",
            reading = "こーひーをいっぱいください",
            en = "One cup of coffee, please.",
            zh = "请给我一杯咖啡。",
            words = listOf(
                DemoWord("コーヒー", "こーひー", "kōhī", "coffee", "咖啡"),
                DemoWord("を", "を", "o", "object marker", "宾语助词"),
                DemoWord("一杯", "いっぱい", "ippai", "one cup", "一杯"),
                DemoWord("ください", "ください", "kudasai", "please give", "请给"),
            ),
        ),
        DemoLine(
            text = "明日は早く起きなければなりません。",
            reading = "あしたははやくおきなければなりません",
            en = "I have to get up early tomorrow.",
            zh = "明天必须早起。",
            words = listOf(
                DemoWord("明日", "あした", "ashita", "tomorrow", "明天"),
                DemoWord("は", "は", "wa", "topic marker", "主题助词"),
                DemoWord("早く", "はやく", "hayaku", "early", "早"),
                DemoWord("起き", "おき", "oki", "get up", "起床"),
                DemoWord("なければなりません", "なければなりません", "nakereba narimasen", "must", "必须"),
            ),
        ),
    )

    /**
     * Five English lines, where en repeats text verbatim and reading is the IPA for each word
     * joined by single spaces, with no punctuation. Each DemoWord here passes an empty second
     * argument where the Japanese lines put hiragana, and it carries that word's IPA third.
     * Joining those third arguments with spaces rebuilds reading, so ðɪs + ˈmuvi + ɪz + wɝθ +
     * ˈwɑtʃɪŋ + twaɪs gives the fourth line's reading. Repeated tokens stay as separate entries in
     * order, as with the two "a" entries in the first line, and a capitalized sentence-initial
     * token such as Learning has a lowercase gloss.
     */
    val english = listOf(
        DemoLine(
            text = "Learning a language takes a little every day.",
            reading = "ˈlɝnɪŋ ə ˈlæŋɡwɪdʒ teɪks ə ˈlɪtəl ˈɛvri deɪ",
            en = "Learning a language takes a little every day.",
            zh = "学一门语言需要每天积累一点。",
            words = listOf(
                DemoWord("Learning", "", "ˈlɝnɪŋ", "learning", "学习"),
                DemoWord("a", "", "ə", "a", "一"),
                DemoWord("language", "", "ˈlæŋɡwɪdʒ", "language", "语言"),
                DemoWord("takes", "", "teɪks", "takes", "需要"),
                DemoWord("a", "", "ə", "a", "一"),
                DemoWord("little", "", "ˈlɪtəl", "little", "少量"),
                DemoWord("every", "", "ˈɛvri", "every", "每"),
                DemoWord("day", "", "deɪ", "day", "天"),
            ),
        ),
        DemoLine(
            text = "Could you speak a little more slowly?",
            reading = "kʊd ju spik ə ˈlɪtəl mɔr ˈsloʊli",
            en = "Could you speak a little more slowly?",
            zh = "你能说慢一点吗？",
            words = listOf(
                DemoWord("Could", "", "kʊd", "could", "能够"),
                DemoWord("you", "", "ju", "you", "你"),
                DemoWord("speak", "", "spik", "speak", "说"),
                DemoWord("a", "", "ə", "a", "一"),
                DemoWord("little", "", "ˈlɪtəl", "little", "点"),
                DemoWord("more", "", "mɔr", "more", "更"),
                DemoWord("slowly", "", "ˈsloʊli", "slowly", "慢"),
            ),
        ),
        DemoLine(
            text = "I have been studying Japanese for two years.",
            reading = "aɪ hæv bɪn ˈstʌdiɪŋ ˌdʒæpəˈniz fɔr tu jɪrz",
            en = "I have been studying Japanese for two years.",
            zh = "我学日语已经两年了。",
            words = listOf(
                DemoWord("I", "", "aɪ", "I", "我"),
                DemoWord("have", "", "hæv", "have", "已经"),
                DemoWord("been", "", "bɪn", "been", "一直"),
                DemoWord("studying", "", "ˈstʌdiɪŋ", "studying", "学习"),
                DemoWord("Japanese", "", "ˌdʒæpəˈniz", "Japanese", "日语"),
                DemoWord("for", "", "fɔr", "for", "达"),
                DemoWord("two", "", "tu", "two", "两"),
                DemoWord("years", "", "jɪrz", "years", "年"),
            ),
        ),
        DemoLine(
            text = "This movie is worth watching twice.",
            reading = "ðɪs ˈmuvi ɪz wɝθ ˈwɑtʃɪŋ twaɪs",
            en = "This movie is worth watching twice.",
            zh = "这部电影值得看两遍。",
            words = listOf(
                DemoWord("This", "", "ðɪs", "this", "这"),
                DemoWord("movie", "", "ˈmuvi", "movie", "电影"),
                DemoWord("is", "", "ɪz", "is", "是"),
                DemoWord("worth", "", "wɝθ", "worth", "值得"),
                DemoWord("watching", "", "ˈwɑtʃɪŋ", "watching", "看"),
                DemoWord("twice", "", "twaɪs", "twice", "两遍"),
            ),
        ),
        DemoLine(
            text = "Practice makes perfect.",
            reading = "ˈpræktɪs meɪks ˈpɝfɪkt",
            en = "Practice makes perfect.",
            zh = "熟能生巧。",
            words = listOf(
                DemoWord("Practice", "", "ˈpræktɪs", "practice", "练习"),
                DemoWord("makes", "", "meɪks", "makes", "使"),
                DemoWord("perfect", "", "ˈpɝfɪkt", "perfect", "完美"),
            ),
        ),
    )

    /**
     * Five Chinese lines, where zh repeats text verbatim and reading is tone-marked pinyin, with
     * one space between syllables and no punctuation. A DemoWord can span several characters, such
     * as 一点点, and its pinyin then keeps one space per syllable. The same pinyin fills both its
     * second and third arguments. Joining the second arguments with spaces rebuilds reading, so
     * qǐng + zài + shuō + yī biàn gives qǐng zài shuō yī biàn. The Chinese gloss mostly repeats
     * the word itself; 本 is the exception and is glossed 量词. Particles and measure words get role
     * labels as their English gloss.
     */
    val chinese = listOf(
        DemoLine(
            text = "每天进步一点点。",
            reading = "měi tiān jìn bù yī diǎn diǎn",
            en = "Make a little progress every day.",
            zh = "每天进步一点点。",
            words = listOf(
                DemoWord("每天", "měi tiān", "měi tiān", "every day", "每天"),
                DemoWord("进步", "jìn bù", "jìn bù", "progress", "进步"),
                DemoWord("一点点", "yī diǎn diǎn", "yī diǎn diǎn", "a little bit", "一点点"),
            ),
        ),
        DemoLine(
            text = "请再说一遍。",
            reading = "qǐng zài shuō yī biàn",
            en = "Please say that again.",
            zh = "请再说一遍。",
            words = listOf(
                DemoWord("请", "qǐng", "qǐng", "please", "请"),
                DemoWord("再", "zài", "zài", "again", "再"),
                DemoWord("说", "shuō", "shuō", "say", "说"),
                DemoWord("一遍", "yī biàn", "yī biàn", "one time", "一遍"),
            ),
        ),
        DemoLine(
            text = "学习语言需要坚持。",
            reading = "xué xí yǔ yán xū yào jiān chí",
            en = "Learning a language requires persistence.",
            zh = "学习语言需要坚持。",
            words = listOf(
                DemoWord("学习", "xué xí", "xué xí", "study", "学习"),
                DemoWord("语言", "yǔ yán", "yǔ yán", "language", "语言"),
                DemoWord("需要", "xū yào", "xū yào", "need", "需要"),
                DemoWord("坚持", "jiān chí", "jiān chí", "persistence", "坚持"),
            ),
        ),
        DemoLine(
            text = "这本书很有意思。",
            reading = "zhè běn shū hěn yǒu yì si",
            en = "This book is very interesting.",
            zh = "这本书很有意思。",
            words = listOf(
                DemoWord("这", "zhè", "zhè", "this", "这"),
                DemoWord("本", "běn", "běn", "measure word", "量词"),
                DemoWord("书", "shū", "shū", "book", "书"),
                DemoWord("很", "hěn", "hěn", "very", "很"),
                DemoWord("有意思", "yǒu yì si", "yǒu yì si", "interesting", "有意思"),
            ),
        ),
        DemoLine(
            text = "我们一起去吃饭吧。",
            reading = "wǒ men yī qǐ qù chī fàn ba",
            en = "Let's go eat together.",
            zh = "我们一起去吃饭吧。",
            words = listOf(
                DemoWord("我们", "wǒ men", "wǒ men", "we", "我们"),
                DemoWord("一起", "yī qǐ", "yī qǐ", "together", "一起"),
                DemoWord("去", "qù", "qù", "go", "去"),
                DemoWord("吃饭", "chī fàn", "chī fàn", "eat", "吃饭"),
                DemoWord("吧", "ba", "ba", "suggestion particle", "吧"),
            ),
        ),
    )

    // Unknown language codes fall back to Japanese.
    fun forLanguage(language: String): List<DemoLine> = when (language) {
        "ja" -> japanese
        "en" -> english
        "zh-Hans" -> chinese
        "zh-CN" -> chinese
        else -> japanese
    }
}
